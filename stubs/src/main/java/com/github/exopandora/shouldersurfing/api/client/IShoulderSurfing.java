// Stand-in for Shoulder Surfing (client API): written from galroro's call sites.
package com.github.exopandora.shouldersurfing.api.client;

/** The over-the-shoulder camera mod: whether its view is active, and its camera. */
public interface IShoulderSurfing {
    static IShoulderSurfing getInstance() { return Instance.INSTANCE; }

    boolean isShoulderSurfing();

    IShoulderSurfingCamera getCamera();

    /** The single instance; the view is off until set on. */
    final class Instance implements IShoulderSurfing {
        static final Instance INSTANCE = new Instance();
        private final IShoulderSurfingCamera.Camera camera = new IShoulderSurfingCamera.Camera();
        private boolean shoulderSurfing;

        @Override
        public boolean isShoulderSurfing() { return shoulderSurfing; }

        public void setShoulderSurfing(boolean shoulderSurfing) { this.shoulderSurfing = shoulderSurfing; }

        @Override
        public IShoulderSurfingCamera.Camera getCamera() { return camera; }
    }
}
