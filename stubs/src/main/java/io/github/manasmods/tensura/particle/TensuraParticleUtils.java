// Stand-in for Tensura (coloured aura/wave particle options): written from galroro's call sites.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import org.joml.Vector3f;

/**
 * Particle options for auras and waves. The stand-in draws no particles: an option is a dust of the
 * named colour whose scale is the first argument; size, speed and the glow flag only shape drawing.
 */
public final class TensuraParticleUtils {
    private TensuraParticleUtils() {}

    private static ParticleOptions dust(int rgb, float scale) {
        return new DustParticleOptions(new Vector3f((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F),
                Mth.clamp(scale, 0.01F, 4.0F));
    }

    public static ParticleOptions getBlackAura(float scale, float size, float speed) { return dust(0x1A1A1A, scale); }
    public static ParticleOptions getRedAura(float scale, float size, float speed) { return dust(0xD02020, scale); }
    public static ParticleOptions getCrimsonAura(float scale, float size, float speed) { return dust(0x911212, scale); }
    public static ParticleOptions getBlueWave(float scale, float size, float speed, boolean glow) { return dust(0x3060E0, scale); }
    public static ParticleOptions getColorlessWave(float scale, float size, float speed, boolean glow) { return dust(0xF0F0F0, scale); }
    public static ParticleOptions getGoldWave(float scale, float size, float speed, boolean glow) { return dust(0xE0B030, scale); }
    public static ParticleOptions getLightGreenWave(float scale, float size, float speed, boolean glow) { return dust(0x90F090, scale); }
    public static ParticleOptions getPurpleWave(float scale, float size, float speed, boolean glow) { return dust(0x9030C0, scale); }
    public static ParticleOptions getRedWave(float scale, float size, float speed, boolean glow) { return dust(0xE03030, scale); }
    public static ParticleOptions getGreenGust() { return dust(0x40C060, 1.0F); }
}
