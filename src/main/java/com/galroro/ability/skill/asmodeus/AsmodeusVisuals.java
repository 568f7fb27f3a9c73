/*
 * Server-side sounds and particles for the Asmodeus abilities. Each public method maps one ability
 * event to a sound played at the owner, sometimes with particles at the owner or the target. Each
 * sound and particle call first requires a ServerLevel, so on a client every method does nothing.
 */
package com.galroro.ability.skill.asmodeus;

import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;

public final class AsmodeusVisuals {
    private AsmodeusVisuals() {
    }

    /**
     * Yellow lightning sparks appear around the given entity. drained uses this on the drained
     * target.
     */
    public static void lightning(LivingEntity entity) {
        if (entity.level() instanceof ServerLevel) {
            TensuraParticleHelper.addServerParticlesAroundSelf(entity,
                    TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
        }
    }

    public static void drainStarted(LivingEntity owner) {
        sound(owner, TensuraSoundEvents.BUFF_ACTIVATE.get());
    }

    public static void drained(LivingEntity owner, LivingEntity target) {
        sound(owner, TensuraSoundEvents.ENERGY_DRAIN.get());
        lightning(target);
    }

    public static void embraceStarted(LivingEntity owner) {
        sound(owner, TensuraSoundEvents.GENERIC_CAST.get());
    }

    /**
     * Two gold waves are spawned at mid-height, one on the owner and one on the target. Each is
     * passed three times that entity's bounding-box width, so a width of 0.6 gives 1.8.
     */
    public static void embraceDrained(LivingEntity owner, LivingEntity target) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        sound(owner, TensuraSoundEvents.ENERGY_DRAIN.get());
        TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getGoldWave(0.9F,
                        owner.getBbWidth() * 3.0F, -0.5F, true), owner.getX(),
                owner.getY() + owner.getBbHeight() * 0.5D, owner.getZ());
        TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getGoldWave(0.9F,
                        target.getBbWidth() * 3.0F, 0.3F, true), target.getX(),
                target.getY() + target.getBbHeight() * 0.5D, target.getZ());
    }

    /**
     * Composter particles mark the healed target, while the heal sound plays at the owner.
     */
    public static void lifeBestowal(LivingEntity owner, LivingEntity target) {
        if (!(owner.level() instanceof ServerLevel)) return;
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.COMPOSTER, 1.0D);
        sound(owner, TensuraSoundEvents.GENERIC_HEAL.get());
    }

    public static void blessingPulse(LivingEntity owner) {
        sound(owner, SoundEvents.WARDEN_SONIC_BOOM);
    }

    /**
     * Passing a null player sends the sound to everyone nearby, including the owner. The sound is
     * played at the owner's position on the ability sound channel.
     */
    private static void sound(LivingEntity owner, SoundEvent sound) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(), sound,
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }
}
