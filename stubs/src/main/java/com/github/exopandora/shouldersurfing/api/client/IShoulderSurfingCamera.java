// Stand-in for Shoulder Surfing (client API): written from galroro's call sites.
package com.github.exopandora.shouldersurfing.api.client;

/** The shoulder camera's own rotation (degrees). */
public interface IShoulderSurfingCamera {
    float getYRot();

    void setYRot(float yRot);

    float getXRot();

    void setXRot(float xRot);

    final class Camera implements IShoulderSurfingCamera {
        private float yRot, xRot;

        @Override
        public float getYRot() { return yRot; }

        @Override
        public void setYRot(float yRot) { this.yRot = yRot; }

        @Override
        public float getXRot() { return xRot; }

        @Override
        public void setXRot(float xRot) { this.xRot = xRot; }
    }
}
