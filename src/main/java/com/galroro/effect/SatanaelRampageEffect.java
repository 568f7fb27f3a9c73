/*
 * Mob effect that adds flat attribute bonuses taken from config and, on the server, makes a
 * dominated mob attack other mobs dominated by the same owner. Domination state lives in each
 * entity's persistent data as an owner UUID, an expiry game time and a last-forced-attack time.
 * markDominated writes that state, and isDominationActive reads it and clears it once expired.
 * applyEffectTick runs at the configured retarget interval. It keeps a still-valid current target
 * or picks a random one in range, then forceDominationTarget steers the mob and makes it strike.
 */
package com.galroro.effect;

import com.galroro.config.SatanaelConfig;
import com.galroro.registry.GalroRoMobEffects;

import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import java.awt.Color;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;

/**
 * The config is read once in the constructor, so bonus values changed after the effect is built do
 * not reach it.
 */
public class SatanaelRampageEffect extends TensuraMobEffect {
    private static final ResourceLocation MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "galroro",
            "satanael_rampage"
    );

    private static final ResourceKey<Attribute> SWIM_SPEED = ResourceKey.create(
            Registries.ATTRIBUTE,
            ResourceLocation.fromNamespaceAndPath("manascore", "swim_speed_multiplier")
    );

    private static final String TAG_DOMINATED_BY = "FoxSatanaelDominatedBy";
    private static final String TAG_DOMINATED_UNTIL = "FoxSatanaelDominatedUntil";
    private static final String TAG_LAST_FORCED_ATTACK = "FoxSatanaelLastForcedAttack";

    public SatanaelRampageEffect() {
        super(MobEffectCategory.NEUTRAL, new Color(145, 18, 18).getRGB());
        SatanaelConfig.SatanaelSettings config = SatanaelConfig.get().Satanael;
        addAttributeModifier(Attributes.ARMOR, MODIFIER_ID, config.rampageArmorPerLevel, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, MODIFIER_ID, config.rampageAttackPerLevel, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, MODIFIER_ID, config.rampageAttackSpeedPerLevel, AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.MOVEMENT_SPEED, MODIFIER_ID, config.rampageMovementSpeedPerLevel, AttributeModifier.Operation.ADD_VALUE);
        // Swim speed gets a bonus only if that attribute is already registered when the effect is
        // constructed; otherwise it is skipped without error.
        BuiltInRegistries.ATTRIBUTE.getHolder(SWIM_SPEED)
                .ifPresent(attribute -> addAttributeModifier(attribute, MODIFIER_ID, config.rampageSwimSpeedPerLevel, AttributeModifier.Operation.ADD_VALUE));
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, MODIFIER_ID, config.rampageKnockbackResistancePerLevel, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // All domination logic is server-side; returning true keeps the effect active on the
        // client.
        if (entity.level().isClientSide()) {
            return true;
        }

        // Entities that are not mobs, or whose domination has lapsed, get only the attribute
        // bonuses.
        if (entity instanceof Mob mob && isDominationActive(entity)) {
            // A toggled spiritual attack nullification both erases the domination tags and strips
            // the effect itself.
            if (SkillUtils.isSkillToggled(entity, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
                clearDomination(entity);
                entity.removeEffect(GalroRoMobEffects.SATANAEL_RAMPAGE);
                return true;
            }

            // Reading the UUID is safe here because isDominationActive has just confirmed the tag
            // exists.
            java.util.UUID ownerId = entity.getPersistentData().getUUID(TAG_DOMINATED_BY);
            // The search box is inflated by twice the configured radius, with a floor of 1. For
            // example, dominationRadius 8 inflates by 16 blocks on every side, and 0 or a negative
            // value inflates by 1.
            double radius = Math.max(1.0D, SatanaelConfig.get().Satanael.dominationRadius * 2.0D);
            List<LivingEntity> targets = mob.level().getEntitiesOfClass(
                    LivingEntity.class,
                    mob.getBoundingBox().inflate(radius),
                    candidate -> isValidDominationTarget(mob, candidate, ownerId)
            );

            // Clearing the target stops the mob chasing whatever it was attacking once no fellow
            // dominated mob is nearby.
            if (targets.isEmpty()) {
                mob.setTarget(null);
                return true;
            }

            LivingEntity currentTarget = mob.getTarget();
            // Keeping a still-valid current target stops the mob switching victims on every
            // retarget interval.
            if (currentTarget != null && isValidDominationTarget(mob, currentTarget, ownerId)) {
                forceDominationTarget(mob, currentTarget);
                return true;
            }

            // Otherwise a candidate is picked uniformly at random from the list of valid targets.
            LivingEntity target = targets.get(mob.getRandom().nextInt(targets.size()));
            forceDominationTarget(mob, target);
            return true;
        }

        return true;
    }

    /**
     * Sets both the goal-style target and, for brain-driven mobs, the ATTACK_TARGET memory. It
     * then paths toward the target and deals a melee hit when the cooldown and reach allow.
     */
    private void forceDominationTarget(Mob mob, LivingEntity target) {
        mob.setAggressive(true);
        mob.setTarget(target);
        // The memory is written only when the brain registers ATTACK_TARGET, so goal-based mobs
        // rely on setTarget alone.
        if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
            mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
        }

        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // Movement speed is floored at 0.1 so a zero or negative config value cannot leave the mob
        // standing still.
        mob.getNavigation().moveTo(target, Math.max(0.1D, SatanaelConfig.get().Satanael.dominationForcedMovementSpeed));

        // This method runs only from applyEffectTick, so hits can come no faster than the retarget
        // interval. A missing tag reads as 0, so the first hit is usually immediate. For example,
        // with interval 20 and last hit 100, tick 115 skips and tick 120 attacks if in reach.
        long gameTime = mob.level().getGameTime();
        long lastAttack = mob.getPersistentData().getLong(TAG_LAST_FORCED_ATTACK);
        int attackInterval = Math.max(1, SatanaelConfig.get().Satanael.dominationForcedAttackIntervalTicks);
        if (gameTime - lastAttack >= attackInterval && mob.isWithinMeleeAttackRange(target)) {
            mob.getPersistentData().putLong(TAG_LAST_FORCED_ATTACK, gameTime);
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
        }
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // The tick runs when remaining duration is a multiple of the interval. With interval 10 it
        // runs at 30, 20 and 10 ticks left; the floor of 1 avoids division by zero.
        return duration % Math.max(1, SatanaelConfig.get().Satanael.dominationRetargetIntervalTicks) == 0;
    }

    /**
     * Stores an absolute expiry rather than a countdown, so gameTime 1000 plus 200 ticks gives
     * 1200. A later call overwrites any previous owner.
     */
    public static void markDominated(LivingEntity target, LivingEntity owner, int durationTicks) {
        target.getPersistentData().putUUID(TAG_DOMINATED_BY, owner.getUUID());
        target.getPersistentData().putLong(TAG_DOMINATED_UNTIL, target.level().getGameTime() + Math.max(1, durationTicks));
    }

    public static boolean isDominatedBy(LivingEntity target, LivingEntity owner) {
        return isDominatedBy(target, owner.getUUID());
    }

    private static boolean isDominatedBy(LivingEntity target, java.util.UUID ownerId) {
        return isDominationActive(target)
                && ownerId.equals(target.getPersistentData().getUUID(TAG_DOMINATED_BY));
    }

    /**
     * Both tags must be present. An expired domination is removed here as a side effect, so reads
     * also clean up.
     */
    private static boolean isDominationActive(LivingEntity target) {
        if (!target.getPersistentData().hasUUID(TAG_DOMINATED_BY) || !target.getPersistentData().contains(TAG_DOMINATED_UNTIL)) {
            return false;
        }

        if (target.level().getGameTime() < target.getPersistentData().getLong(TAG_DOMINATED_UNTIL)) {
            return true;
        }

        clearDomination(target);
        return false;
    }

    /**
     * The last-forced-attack timestamp is deliberately left, so the attack cooldown survives
     * re-domination.
     */
    private static void clearDomination(LivingEntity target) {
        target.getPersistentData().remove(TAG_DOMINATED_BY);
        target.getPersistentData().remove(TAG_DOMINATED_UNTIL);
    }

    // Dominated mobs only turn on other mobs dominated by the same owner.
    private boolean isValidDominationTarget(Mob mob, LivingEntity target, java.util.UUID ownerId) {
        // Excludes the attacker itself, dead entities and spectators before the owner check.
        if (target == mob || !target.isAlive() || target.isSpectator()) {
            return false;
        }

        // Creative-mode players are never chosen even if tagged as dominated.
        if (target instanceof Player player && player.isCreative()) {
            return false;
        }

        return isDominatedBy(target, ownerId);
    }
}
