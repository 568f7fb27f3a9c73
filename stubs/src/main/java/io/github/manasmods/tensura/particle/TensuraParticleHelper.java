// Stand-in for Tensura (server-side particle spawning): written from galroro's call sites.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Sends particles from the server through {@code ServerLevel.sendParticles}; on a client level nothing is sent. */
public final class TensuraParticleHelper {
    private TensuraParticleHelper() {}

    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z,
                                            int count, double dx, double dy, double dz, double speed, boolean force) {
        if (level instanceof ServerLevel server) server.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** One burst at the position. */
    public static void spawnServerParticles(Level level, ParticleOptions particle, double x, double y, double z) {
        spawnServerParticles(level, particle, x, y, z, 1, 0, 0, 0, 0, true);
    }

    /** An aura around the entity's body. */
    public static void addServerAuraParticles(LivingEntity entity, ParticleOptions particle, int count, double speed) {
        spawnServerParticles(entity.level(), particle, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(),
                count, entity.getBbWidth() / 2, entity.getBbHeight() / 2, entity.getBbWidth() / 2, speed, true);
    }

    public static void addServerParticlesAroundSelf(LivingEntity entity, ParticleOptions particle) {
        addServerParticlesAroundSelf(entity, particle, 1.0);
    }

    /** A ring of particles within {@code radius} of the entity. */
    public static void addServerParticlesAroundSelf(LivingEntity entity, ParticleOptions particle, double radius) {
        spawnServerParticles(entity.level(), particle, entity.getX(), entity.getY() + entity.getBbHeight() / 2, entity.getZ(),
                12, radius, entity.getBbHeight() / 2, radius, 0.05, true);
    }
}
