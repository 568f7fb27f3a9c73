/*
 * Applies Ciel's passive effects to players who are awakened and hold a Ciel instance that is
 * neither temporary nor a sub-instance. init registers two ManasCore skill-event listeners once:
 * one speeds up cooldown updates by a configured multiplier, and one blocks manual skill
 * activations during emergency takeover. refreshAttributes adds or removes attribute modifiers
 * with fixed ids from config values; CielSkill calls it on toggle, respawn and forget.
 * optimizeMagiculeCost scales a magicule cost. Every config value is clamped before use.
 */
package com.galroro.ability.skill.ciel;

import com.galroro.ability.skill.yogsothoth.YogSothothSkill;
import com.galroro.ability.skill.yogsothoth.YogTimeStopManager;
import com.galroro.config.CielConfig;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class CielPassiveHandler {
    /**
     * Fixed ids let addOrReplacePermanentModifier overwrite Ciel's earlier modifier on each
     * refresh instead of stacking another one.
     */
    private static final ResourceLocation CHANT_SPEED = id("chant_speed");
    private static final ResourceLocation ANALYSIS_LEVEL = id("analysis_level");
    private static final ResourceLocation LEARNING_GAIN = id("learning_gain");
    private static final ResourceLocation MASTERY_GAIN = id("mastery_gain");
    private static final ResourceLocation MELEE_PREDICTION = id("melee_prediction");
    private static final ResourceLocation PROJECTILE_PREDICTION = id("projectile_prediction");
    /**
     * Raphael's dodge modifier ids are removed during a refresh, so only Ciel's prediction
     * modifiers stay on the dodge attributes.
     */
    private static final ResourceLocation RAPHAEL_MELEE_PREDICTION = ResourceLocation.fromNamespaceAndPath(
            "galroro",
            "raphael/melee_dodge");
    private static final ResourceLocation RAPHAEL_PROJECTILE_PREDICTION = ResourceLocation.fromNamespaceAndPath(
            "galroro",
            "raphael/projectile_dodge");
    /**
     * Prefix of the per-mode key in the skill instance's tag that holds the carried-over fraction
     * of a second.
     */
    private static final String COOLDOWN_FRACTION_PREFIX = "CielCooldownFraction_";

    /**
     * Written only inside the synchronized init, so the listeners are registered a single time.
     */
    private static boolean initialized;

    private CielPassiveHandler() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        SkillEvents.SKILL_UPDATE_COOLDOWN.register((instance, owner, mode, current, updated) -> {
            if (!hasPermanentCiel(owner)) {
                return EventResult.pass();
            }
            // A multiplier of 1 or more, or a cooldown already at zero, leaves the update
            // untouched; a multiplier of 0 clears the cooldown outright.
            double multiplier = Mth.clamp(CielConfig.settings().cooldownMultiplier, 0.0D, 1.0D);
            if (multiplier >= 1.0D || current <= 0) {
                return EventResult.pass();
            }
            if (multiplier <= 0.0D) {
                updated.set(0);
                return EventResult.pass();
            }
            // Fractional extra seconds are carried over per mode so the average rate matches the multiplier
            String key = COOLDOWN_FRACTION_PREFIX + Math.max(0, mode);
            // Each update adds 1/multiplier − 1 to the stored fraction. With multiplier 0.4 that
            // is 1.5: the first update gives 1.5, so 1 extra second is removed and 0.5 is stored;
            // the next gives 2.0, so 2 seconds are removed and 0 is stored.
            double accumulator = instance.getOrCreateTag().getDouble(key) + (1.0D / multiplier - 1.0D);
            int additionalSeconds = (int) Math.floor(accumulator);
            instance.getOrCreateTag().putDouble(key, accumulator - additionalSeconds);
            if (additionalSeconds > 0) {
                // The result is floored at 0 so that extra seconds cannot push the cooldown
                // negative.
                updated.set(Math.max(0, updated.get() - additionalSeconds));
            }
            // Every branch passes; the listener acts only through updated.set.
            return EventResult.pass();
        });

        SkillEvents.ACTIVATE_SKILL.register((skill, owner, keyNumber, mode) -> {
            // During takeover, manual activations are interrupted unless they come from the
            // controller's automated actions or are one of two mode exemptions.
            if (!(owner instanceof Player player) || !CielState.isEmergencyTakeover(player)) {
                return EventResult.pass();
            }
            if (CielEmergencyController.isAutomatedAction()) {
                return EventResult.pass();
            }
            ManasSkillInstance instance = skill.get();
            // Authority management is the mode whose press toggles takeover in CielSkill, so
            // allowing it lets the player leave takeover.
            if (instance != null && instance.getSkill() == GalroRoSkills.CIEL.get()
                    && mode == CielSkill.MODE_AUTHORITY_MANAGEMENT) {
                return EventResult.pass();
            }
            if (instance != null && instance.getSkill() != null
                    && YogTimeStopManager.YOG_SOTHOTH_ID.equals(instance.getSkill().getRegistryName())
                    && mode == YogSothothSkill.MODE_TIME_STOP) {
                return EventResult.pass();
            }
            return EventResult.interruptFalse();
        });
    }

    /**
     * A player who no longer qualifies has all six Ciel modifiers removed.
     */
    public static void refreshAttributes(Player player) {
        if (!hasPermanentCiel(player)) {
            removeAttributes(player);
            return;
        }
        var config = CielConfig.settings();
        // The four bonuses are flat ADD_VALUE amounts, each clamped to 0–1024.
        replace(player.getAttribute(TensuraAttributes.CHANT_SPEED), CHANT_SPEED, Mth.clamp(config.chantSpeedBonus, 0.0D, 1024.0D));
        replace(player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL), ANALYSIS_LEVEL, Mth.clamp(config.analysisLevelBonus, 0.0D, 1024.0D));
        replace(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING_GAIN, Mth.clamp(config.learningBonus, 0.0D, 1024.0D));
        replace(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY_GAIN, Mth.clamp(config.masteryBonus, 0.0D, 1024.0D));

        remove(player.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), RAPHAEL_MELEE_PREDICTION);
        remove(player.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE), RAPHAEL_PROJECTILE_PREDICTION);

        // The prediction chance is clamped to 0–100 and applied as a minimum for the dodge
        // attribute, not as a bonus.
        double prediction = Mth.clamp(config.futureVisionChance, 0.0D, 100.0D);
        replaceToMinimum(player.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), MELEE_PREDICTION, prediction);
        replaceToMinimum(player.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE), PROJECTILE_PREDICTION, prediction);
    }

    /**
     * Costs are returned unchanged for non-holders and non-positive costs. Cost 100 with
     * multiplier 0.5 gives 50, and a multiplier above 1 is clamped to 1, so the cost never rises.
     */
    public static double optimizeMagiculeCost(LivingEntity owner, double originalCost) {
        if (!hasPermanentCiel(owner) || originalCost <= 0.0D) {
            return originalCost;
        }
        double multiplier = Mth.clamp(CielConfig.settings().magiculeCostMultiplier, 0.0D, 1.0D);
        return originalCost * multiplier;
    }

    /**
     * Unlike CielState's private check, this one also requires the awakened flag.
     */
    public static boolean hasPermanentCiel(LivingEntity entity) {
        return entity instanceof Player player
                && CielState.isAwakened(player)
                && SkillAPI.getSkillsFrom(player)
                .getSkill(GalroRoSkills.CIEL.get())
                .filter(instance -> !instance.isTemporarySkill() && !instance.isSubInstance())
                .isPresent();
    }

    private static void removeAttributes(Player player) {
        remove(player.getAttribute(TensuraAttributes.CHANT_SPEED), CHANT_SPEED);
        remove(player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL), ANALYSIS_LEVEL);
        remove(player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN), LEARNING_GAIN);
        remove(player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN), MASTERY_GAIN);
        remove(player.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE), MELEE_PREDICTION);
        remove(player.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE), PROJECTILE_PREDICTION);
    }

    /**
     * An entity without the attribute is skipped.
     */
    private static void replace(AttributeInstance attribute, ResourceLocation id, double value) {
        if (attribute == null) {
            return;
        }
        attribute.addOrReplacePermanentModifier(new AttributeModifier(
                id,
                value,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Ciel's old modifier is removed first so that getValue excludes it, and only the shortfall is
     * added. With a value of 30 and a minimum of 50, 20 is added; with a value of 60, nothing is
     * added. Other modifiers still count toward the value.
     */
    private static void replaceToMinimum(AttributeInstance attribute, ResourceLocation id, double minimum) {
        if (attribute == null) {
            return;
        }
        attribute.removeModifier(id);
        double addition = Math.max(0.0D, minimum - attribute.getValue());
        if (addition > 0.0D) {
            attribute.addOrReplacePermanentModifier(new AttributeModifier(
                    id,
                    addition,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void remove(AttributeInstance attribute, ResourceLocation id) {
        if (attribute != null) {
            attribute.removeModifier(id);
        }
    }

    /**
     * Builds the ids under the galroro namespace with a ciel_ prefix, for example
     * galroro:ciel_chant_speed.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galroro", "ciel_" + path);
    }
}
