// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core.particles;

/** A particle without options: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }
}
