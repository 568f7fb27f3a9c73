// Stand-in for NeoForge 1.21.1 (client events): written from galroro's call sites.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted when mouse movement is about to turn the player; listeners may change the sensitivity used. */
public class CalculatePlayerTurnEvent extends Event {
    private double mouseSensitivity;
    private boolean cinematicCameraEnabled;

    public CalculatePlayerTurnEvent(double mouseSensitivity, boolean cinematicCameraEnabled) {
        this.mouseSensitivity = mouseSensitivity;
        this.cinematicCameraEnabled = cinematicCameraEnabled;
    }

    public double getMouseSensitivity() { return mouseSensitivity; }

    public void setMouseSensitivity(double mouseSensitivity) { this.mouseSensitivity = mouseSensitivity; }

    public boolean getCinematicCameraEnabled() { return cinematicCameraEnabled; }

    public void setCinematicCameraEnabled(boolean cinematicCameraEnabled) { this.cinematicCameraEnabled = cinematicCameraEnabled; }
}
