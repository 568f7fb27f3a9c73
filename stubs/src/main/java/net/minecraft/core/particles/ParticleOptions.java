// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core.particles;

/** A particle to show, with its options (particles are accepted and not drawn). */
public interface ParticleOptions {
    ParticleType<?> getType();
}
