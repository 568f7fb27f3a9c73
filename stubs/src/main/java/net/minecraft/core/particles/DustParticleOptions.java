// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust of a size. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = Math.max(0.01F, Math.min(scale, 4.0F)); }

    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
