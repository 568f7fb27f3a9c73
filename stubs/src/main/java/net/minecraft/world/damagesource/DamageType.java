// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.damagesource;

/** A kind of damage; msgId names its death message ("death.attack." + msgId). */
public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.0F); }
}
