/*
 * Defines the Fortuna balance settings, which are stored at config/fox_ultimate/fortuna.toml next
 * to the Ciel file. An empty file is deleted before the base loader runs so that defaults are
 * written again. The loaded instance lives in a static holder that only setInstance fills. Unlike
 * CielConfig, there is no built-in fallback here, so get() returns null until an instance is
 * stored.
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

public class FortunaConfig extends ManasConfig {
    private static final class Holder { private static FortunaConfig instance; }

    public static FortunaConfig get() { return Holder.instance; }

    public static void setInstance(FortunaConfig config) { Holder.instance = config; }

    /**
     * This is the settings table written to the file. It is public and not final, so callers
     * reading it through get() should expect that it may be replaced.
     */
    public FortunaSettings Fortuna = new FortunaSettings();

    public String getFileName() { return "fortuna"; }

    public Path getConfigPath() {
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        Path path = getConfigPath();
        // Exists, size and delete can each throw an IOException. All of them are caught below, so
        // a failed pre-check only logs a warning.
        try {
            // A zero-byte file is removed so defaults are rebuilt.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.", path);
            }
        } catch (IOException e) {
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}",
                    path, e.getMessage());
        }
        // The base load always runs after the pre-check, whether or not the empty file was removed
        // or an error was caught.
        super.load();
    }

    public static class FortunaSettings extends ManasSubConfig {
        /**
         * The cost is taken from current magicules, not maximum. The default needs 500,000
         * available at the moment of evolution.
         */
        @Comment("Current magicules consumed when Mathematician and Usurper evolve into Fortuna.")
        public double acquisitionMagiculeCost = 500_000D;

        @Comment("Ticks between automatic Fortuna evolution checks.")
        public int acquisitionCheckIntervalTicks = 20;

        @Comment("Mastery granted when Fortuna is acquired.")
        public int acquisitionGrantMastery = 0;

        /**
         * This is in percent units, so 70.0 means a 70 percent chance rather than a 0.70 fraction.
         */
        @Comment("Melee and projectile dodge chance supplied by Future Prediction. Values use percent units.")
        public double futurePredictionDodgeChance = 70.0;

        /**
         * The Thought Acceleration values double the figures quoted in their descriptions: 0.02 to
         * 0.04 movement speed, 0.4 to 0.80 attack speed, and 2.0 to 4.0 chant speed.
         */
        @Comment("Movement speed added by Fortuna's Thought Acceleration. Vanilla Thought Acceleration mastered is 0.02.")
        public double thoughtMovementSpeed = 0.04D;

        @Comment("Attack speed added by Fortuna's Thought Acceleration. Vanilla Thought Acceleration mastered is 0.4.")
        public double thoughtAttackSpeed = 0.80D;

        @Comment("Chant speed added by Fortuna's Thought Acceleration. Vanilla Thought Acceleration is 2.0.")
        public double thoughtChantSpeed = 4.0D;

        @Comment("Dodge invulnerability added by Fortuna's Thought Acceleration.")
        public double thoughtDodgeInvulnerability = 2.0D;

        @Comment("Presence Sense level supplied by Universal Perception.")
        public double universalPresenceSense = 3.0D;

        @Comment("Presence and sound sensing radius supplied by Universal Perception.")
        public double universalPresenceRadius = 20.0D;

        @Comment("Auditory-sense marker strength used by Tensura's Universal Perception renderer.")
        public double universalSoundSense = 0.10D;

        @Comment("Heat sensing radius supplied by Universal Perception.")
        public double universalHeatRadius = 30.0D;

        @Comment("Magicules consumed once per second while Fortuna's Universal Perception passive is enabled.")
        public double universalPerceptionMagiculeCostPerSecond = 25.0D;

        @Comment("Maximum Spacetime Operation range in blocks.")
        public double teleportRange = 40.0D;

        @Comment("Distance behind a targeted entity used by Spacetime Operation.")
        public double teleportBehindDistance = 1.5D;

        @Comment("Spacetime Operation cooldown in Tensura skill-system seconds.")
        public int teleportCooldownSeconds = 5;

        /**
         * This cost is per second, so at the default a barrier kept up for 30 seconds costs 60,000
         * magicules.
         */
        @Comment("Magicules consumed once per second while Multidimensional Barrier is active.")
        public double barrierMagiculeCostPerSecond = 2_000.0D;

        @Comment("Multidimensional Barrier cooldown after it closes, in Tensura skill-system seconds.")
        public int barrierCooldownSeconds = 60;

        /**
         * Read together, the defaults give 10 percent on the first hit of a damage type, then 1
         * percent more for every 3 further hits of that type, up to 80 percent. Reaching that cap
         * takes 70 steps, or 210 hits after the first.
         */
        @Comment("Initial reduction against the first hit of each damage type. 0.10 means 10 percent.")
        public double barrierInitialReduction = 0.10D;

        @Comment("Extra reduction learned at each adaptation step. 0.01 means 1 percent.")
        public double barrierReductionPerStep = 0.01D;

        @Comment("Hits of the same damage type required for each adaptation step after its first hit.")
        public int barrierHitsPerStep = 3;

        @Comment("Maximum reduction learned for one damage type. 0.80 means 80 percent.")
        public double barrierMaximumReduction = 0.80D;

        @Comment("Ticks between passive mastery gains while Fortuna is toggled on.")
        public int passiveMasteryIntervalTicks = 100;

        /**
         * A multiplier of 6.0 turns 10 spatial damage into 60. Spatial Domination overrides this
         * value when it applies.
         */
        @Comment("Multiplier applied to spatial damage while Fortuna is toggled. Spatial Domination takes precedence.")
        public double spatialDamageMultiplier = 6.0D;

        @Comment("Magicules consumed by each equipped Fortuna Warp Shot projectile.")
        public double warpShotMagiculeCost = 30.0D;

        /**
         * Setting this to 0 turns the passive off, as its description states, so there is no
         * separate enable flag.
         */
        @Comment("Warp Shot attribute strength while Fortuna is equipped. Set to 0 to disable the passive.")
        public double warpShotStrength = 0.5D;
    }
}
