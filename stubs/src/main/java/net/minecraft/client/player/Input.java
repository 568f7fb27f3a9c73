// Stand-in for Minecraft 1.21.1 (client input): written from galroro's call sites.
package net.minecraft.client.player;

/** The movement the player asks for this tick: impulses (-1..1) and the key flags. */
public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Reads the input for this tick; the base input keeps what was set on it. */
    public void tick() {}

    public boolean hasForwardImpulse() { return forwardImpulse > 1.0E-5F; }
}
