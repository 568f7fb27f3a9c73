/*
 * Holds the tunable numbers for the Velgrynd skill in one VelgryndSettings sub-config, reached
 * through a static active instance: automatic acquisition, four active skills and passive
 * resistances. setInstance stores that instance, and settings() returns its sub-config, or a fresh
 * default one while no instance is set. Loading first deletes an empty file at the config path and
 * then runs the base class load. Unlike the Veldora config, there is no migration step or revision
 * marker.
 */
package com.galroro.config;

import com.galroro.GalroRoMod;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Config for the Velgrynd skill.
 *
 * File location: config/fox_ultimate/velgrynd.toml
 *
 * All magicule costs, damage amounts, durations and cooldowns are
 * data-driven here.
 */
public class VelgryndConfig extends ManasConfig {

    // ================================================================
    // Singleton holder for the active config instance.
    // ================================================================
    private static final class Holder { static VelgryndConfig instance; }
    /**
     * Returns null until setInstance has been called, so settings() is the accessor for callers
     * that need a value.
     */
    public static VelgryndConfig get() { return Holder.instance; }
    public static void setInstance(VelgryndConfig cfg) { Holder.instance = cfg; }

    /**
     * Accessor for the active Velgrynd sub-config. Returns a fresh
     * default-valued sub-config when no config instance is set.
     */
    public static VelgryndSettings settings() {
        VelgryndConfig c = get();
        // The fallback is a new object on each call, so changes to it are lost; when an instance
        // exists, its Velgrynd field is returned directly.
        return (c == null) ? new VelgryndSettings() : c.Velgrynd;
    }

    public VelgryndSettings Velgrynd = new VelgryndSettings();

    public String getFileName() {
        return "velgrynd";
    }

    /** Explicit on-disk path of the config file. */
    public Path getConfigPath() {
        // The path is relative and resolves against the working directory; the name comes from
        // getFileName, so the two move together.
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    /**
     * Deletes a config file that exists but is empty so that defaults are
     * rebuilt, then loads the config.
     */
    @Override
    public void load() {
        Path p = getConfigPath();
        try {
            // Only a zero-byte file is deleted; a missing or non-empty file is left for the base
            // load.
            if (Files.exists(p) && Files.size(p) == 0L) {
                Files.delete(p);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.", p);
            }
        } catch (IOException e) {
            // An IOException from size or delete is logged, and loading still continues.
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}", p, e.getMessage());
        }
        // This runs after the pre-check, so a deleted empty file is handled the same as an absent
        // one.
        super.load();
    }

    // ================================================================
    // Config section
    // ================================================================
    public static class VelgryndSettings extends ManasSubConfig {

        // ----------------------------------------------------------------
        // Acquisition
        // ----------------------------------------------------------------

        @Comment("Enable automatic Velgrynd evolution when all configured requirements are met.")
        public boolean acquisitionEnabled         = true;

        /**
         * The List.of values are copied into an ArrayList because List.of is immutable, so the
         * default list can still be changed. All four entries must be satisfied, not just any one
         * of them.
         */
        @Comment("Required permanent skill IDs. All listed skills are required; temporary and sub-instance copies never count.")
        public List<String> acquisitionRequiredSkills = new ArrayList<>(List.of(
                "tensura:flame_domination",
                "tensura:flame_breath",
                "tensura:thought_acceleration",
                "tensura:spatial_manipulation"
        ));

        /**
         * Together with the list, true means all four skills must be mastered, while false means
         * all four only need to be permanently owned.
         */
        @Comment("Require every prerequisite skill to be mastered. False requires permanent ownership only.")
        public boolean acquisitionRequiresMastery  = true;

        /**
         * Even with four prerequisites, only one of them, Flame Breath, is removed when this is
         * true.
         */
        @Comment("Consume only Flame Breath (tensura:flame_breath) after successful evolution. Other prerequisites keep their mastery. False disables skill consumption.")
        public boolean acquisitionConsumeRequiredSkills = true;

        /**
         * Example: an owner with a permanent maximum of 3,500,000 would be left with 500,000 after
         * evolving at the default cost.
         */
        @Comment("Permanent maximum-magicule capacity consumed on evolution, not recoverable current magicules. Temporary capacity bonuses do not count.")
        public double  acquisitionMaximumMagiculeCost = 3_000_000.0D;

        /**
         * At 20 ticks a check runs once per second; a value of 1 would check every tick.
         */
        @Comment("Ticks between automatic evolution checks. 20 ticks = 1 second; minimum 1 tick.")
        public int     acquisitionCheckIntervalTicks = 20;

        @Comment("Initial mastery of the acquired Velgrynd skill, clamped to its maximum mastery.")
        public int     acquisitionGrantMastery = 0;

        // ----------------------------------------------------------------
        // Skill 1: Scorching Dragon Liberation (avatar summon)
        // ----------------------------------------------------------------

        @Comment("Magicule cost for summoning an avatar with Scorching Dragon Liberation.")
        public double  magiculeCostLiberation      = 50_000.0D;

        @Comment("Scorching Dragon Liberation cooldown in seconds.")
        public int     liberationCooldown          = 60;

        /**
         * Example: with 5 avatars alive, a sixth summon removes the oldest, so the count stays at
         * 5.
         */
        @Comment("Maximum number of avatars. Summoning beyond this replaces the oldest avatar.")
        public int     maxAvatars                  = 5;

        @Comment("Maximum distance in blocks to target your own avatar when switching control.")
        public double avatarTargetRange = 50.0D;

        // ----------------------------------------------------------------
        // Skill 2: Scorching Excitation
        // ----------------------------------------------------------------

        @Comment("Magicule cost for Scorching Excitation.")
        public double  magiculeCostExcitation      = 10_000.0D;

        /**
         * 300 seconds is 5 minutes, the same length as the default cooldown below.
         */
        @Comment("Scorching Excitation duration in seconds.")
        public int     excitationDurationSeconds   = 300;

        @Comment("Scorching Excitation cooldown in seconds.")
        public int     excitationCooldown          = 300;

        /**
         * Example: a movement speed of 0.1 becomes 0.15 at +50%.
         */
        @Comment("Scorching Excitation movement speed bonus. 0.5 means +50%.")
        public double  excitationMovementSpeedBonus = 0.5D;

        @Comment("Scorching Excitation attack speed bonus. 0.5 means +50%.")
        public double  excitationAttackSpeedBonus   = 0.5D;

        /**
         * Unlike the fractional bonuses around it, this value is added to the chant speed
         * attribute rather than given as a percentage.
         */
        @Comment("Scorching Excitation chant (casting) speed bonus added to Tensura's chant speed attribute.")
        public double  excitationChantSpeedBonus    = 1.0D;

        @Comment("Scorching Excitation flame and heat damage bonus. 0.5 means +50%.")
        public double  excitationHeatDamageBonus    = 0.5D;

        // ----------------------------------------------------------------
        // Skill 3: Dimension Jump — teleport.
        // ----------------------------------------------------------------

        @Comment("Magicule cost for Dimension Jump.")
        public double  magiculeCostDimensionJump   = 4_000.0D;

        @Comment("Dimension Jump cooldown in seconds.")
        public int     dimensionJumpCooldown       = 30;

        @Comment("Dimension Jump teleport range in blocks.")
        public double  dimensionJumpRange          = 64.0D;

        // ----------------------------------------------------------------
        // Skill 4: Scorching Dragon Hegemony: Accelerated Excitation
        // ----------------------------------------------------------------

        @Comment("Magicule cost for Scorching Dragon Hegemony: Accelerated Excitation.")
        public double  magiculeCostAcceleration    = 20_000.0D;

        @Comment("Scorching Dragon Hegemony: Accelerated Excitation cooldown in seconds.")
        public int     accelerationCooldown        = 600;

        @Comment("Hold time in ticks before the weapon is charged. 100 ticks = 5 seconds.")
        public int     accelerationChargeTicks     = 100;

        @Comment("Flame damage dealt by a charged weapon strike.")
        public double  accelerationDamage          = 300.0D;

        // ----------------------------------------------------------------
        // Passive
        // ----------------------------------------------------------------

        @Comment("Passive flame damage boost. 0.5 means +50% flame damage.")
        public double  flameDamageBoost            = 0.5D;

        /**
         * Example: a 50-damage flame attack is reduced to 10 at 0.8.
         */
        @Comment("Passive reduction for incoming flame attacks. 0.8 means 80% less damage.")
        public double  flameDamageReduction        = 0.8D;

        @Comment("Seconds of burning applied to targets by the owner's melee attacks.")
        public int     attackBurnSeconds           = 5;

        /**
         * Example: 100 physical damage becomes 70 at 0.30, while a non-flame elemental hit of 100
         * becomes 50 at the 0.50 elemental reduction below.
         */
        @Comment("Passive reduction for incoming physical attacks. 0.3 means 30% less damage.")
        public double  physicalDamageReduction     = 0.30D;

        @Comment("Passive reduction for incoming elemental attacks other than flame. 0.5 means 50% less damage.")
        public double  elementalDamageReduction    = 0.50D;
    }
}
