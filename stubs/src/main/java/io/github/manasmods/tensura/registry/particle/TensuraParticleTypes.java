// Stand-in for Tensura (particle types): written from galroro's call sites.
package io.github.manasmods.tensura.registry.particle;

import java.util.function.Supplier;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import org.joml.Vector3f;

/**
 * Tensura's particles. Particles are not drawn by the stand-in host, so each one is a coloured
 * dust option that the particle calls accept.
 */
public final class TensuraParticleTypes {
    public static final Supplier<ParticleOptions> BLACK_LIGHTNING_SPARK = of(0.1F, 0.0F, 0.15F);
    public static final Supplier<ParticleOptions> BLACK_LIGHTNING_EFFECT = of(0.2F, 0.0F, 0.3F);
    public static final Supplier<ParticleOptions> LIGHTNING_EFFECT = of(0.6F, 0.8F, 1.0F);
    public static final Supplier<ParticleOptions> YELLOW_LIGHTNING_SPARK = of(1.0F, 0.9F, 0.2F);

    private TensuraParticleTypes() {}

    private static Supplier<ParticleOptions> of(float r, float g, float b) {
        ParticleOptions options = new DustParticleOptions(new Vector3f(r, g, b), 1.0F);
        return () -> options;
    }
}
