/*
 * Defines the Ciel balance settings and where they are stored on disk, and makes an empty settings
 * file get rebuilt from defaults at load time. A single loaded instance is kept in a static holder
 * and is filled in only through setInstance. Code that reads values should use settings(), which
 * returns the loaded table or, when nothing has been stored yet, one shared table of built-in
 * defaults. The nested settings class holds every tunable value; each one carries a Comment
 * annotation that describes it for people editing the file.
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

/**
 * Balance configuration for Ciel awakening and Emergency Takeover.
 */
public class CielConfig extends ManasConfig {
    /**
     * Keeps the loaded instance in its own nested class. Until setInstance is called, instance is
     * null, so get() can return null.
     */
    private static final class Holder {
        private static CielConfig instance;
    }

    /** Returns the loaded Ciel configuration instance. */
    public static CielConfig get() { return Holder.instance; }

    /** Stores the loaded configuration instance. */
    public static void setInstance(CielConfig config) { Holder.instance = config; }

    /** Ciel settings table stored in the config file. */
    public CielSettings Ciel = new CielSettings();

    /**
     * The base name for the file; getConfigPath appends ".toml" to it.
     */
    public String getFileName() { return "ciel"; }

    /** Stores Ciel's balance file with the Fox Ablaze Ultimate configuration group. */
    public Path getConfigPath() {
        // This is a relative path, so Paths.get resolves it against the process working directory,
        // giving config/fox_ultimate/ciel.toml. FortunaConfig builds its path the same way, so
        // both files sit in the same folder.
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    /**
     * The zero-byte check must run before super.load(), because the base loader would otherwise
     * read the empty file instead of writing defaults.
     */
    @Override
    /** Repairs a zero-byte config before ManasCore attempts to read it. */
    public void load() {
        Path path = getConfigPath();
        try {
            // Only a file of exactly 0 bytes is deleted. A file that holds only whitespace or
            // broken content is left for super.load() to deal with.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.", path);
            }
        } catch (IOException exception) {
            // A failure in exists, size or delete is only logged. The pre-check is best-effort,
            // and loading goes ahead either way.
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}",
                    path, exception.getMessage());
        }
        // Runs on every path, including after a caught IOException, so a failed pre-check never
        // stops the normal load.
        super.load();
    }

    /** Returns live settings, or shared defaults when no configuration is loaded. */
    public static CielSettings settings() {
        CielConfig config = get();
        // For example, when setInstance has not run yet, get() returns null, and callers receive
        // Defaults.SETTINGS with requiredCharybdisCores 5 and cooldownMultiplier 0.70.
        return config != null && config.Ciel != null ? config.Ciel : Defaults.SETTINGS;
    }

    /** Lazily initialized fallback settings. */
    private static final class Defaults {
        /**
         * The JVM initializes Defaults only the first time it is used, so this fallback table is
         * built only when needed. Every caller shares it, so changing one of its fields changes
         * what all of them see.
         */
        private static final CielSettings SETTINGS = new CielSettings();
    }

    /** Editable Ciel progression and combat values. */
    public static class CielSettings extends ManasSubConfig {
        @Comment("Require a permanent mastered Raphael before Ciel can awaken.")
        public boolean requireMasteredRaphael = true;

        @Comment("Require the player to be a True Demon Lord or True Hero before Ciel can awaken. The legacy field name is retained for existing configs.")
        public boolean requireTrueDemonLord = true;

        /**
         * This count and requiredRefinedItemCount are separate thresholds, so with the defaults
         * Ciel needs both 5 cores and 64 refined items.
         */
        @Comment("Charybdis Cores that Raphael must successfully integrate before Ciel can awaken.")
        public int requiredCharybdisCores = 5;

        @Comment("Total item count that Raphael must successfully produce with Refine before Ciel can awaken.")
        public int requiredRefinedItemCount = 64;

        /**
         * This is in percent units, not a fraction. For example, with 20 maximum health, 25.0
         * means dropping below 5 health.
         */
        @Comment("Health percentage below which combat unlocks Manas naming.")
        public double awakeningHealthPercent = 25.0;

        /**
         * At Minecraft's 20 ticks per second, the default of 10 runs a check every half second.
         */
        @Comment("Ticks between server-side awakening and soul-bound restoration checks.")
        public int acquisitionCheckIntervalTicks = 10;

        /**
         * The default of 200 ticks keeps the combat window open for 10 seconds after the last hit.
         */
        @Comment("Ticks after dealing or receiving damage that still count as combat for awakening.")
        public int combatTimeoutTicks = 200;

        @Comment("Additional chant-speed attribute supplied by Ciel's Manas Core passive.")
        public double chantSpeedBonus = 10.0;

        @Comment("Additional analytical-appraisal attribute supplied by Ciel's Manas Core passive.")
        public double analysisLevelBonus = 10.0;

        @Comment("Additional skill-learning gain supplied by Ciel's Manas Core passive.")
        public double learningBonus = 30.0;

        @Comment("Additional skill-mastery gain supplied by Ciel's Manas Core passive.")
        public double masteryBonus = 30.0;

        @Comment("Future Vision attack-prediction success chance in percent.")
        public double futureVisionChance = 90.0;

        /**
         * This value multiplies the cost directly. For example, a 10-second cooldown becomes 7
         * seconds, and 1.0 leaves cooldowns unchanged.
         */
        @Comment("Multiplier applied to skill cooldowns while Ciel is owned. Default 0.70 means 30% less.")
        public double cooldownMultiplier = 0.70;

        @Comment("Multiplier applied to skill magicule costs while Ciel is owned. Default 0.70 means 30% less.")
        public double magiculeCostMultiplier = 0.70;

        /**
         * For example, with 100,000 maximum magicules, the default takes 1,000 each second, and a
         * full pool would last 100 seconds with nothing refilling it.
         */
        @Comment("Maximum-magicule percentage drained each second during Emergency Takeover.")
        public double takeoverDrainPercentPerSecond = 1.0;

        @Comment("Maximum hostile-target search range during Emergency Takeover.")
        public double takeoverTargetRange = 32.0;

        /**
         * With the defaults, the takeover stops at 2.75 blocks and starts sprinting at 8 blocks.
         * Between those distances it moves toward the target without sprinting.
         */
        @Comment("Distance at which Emergency Takeover stops advancing and fights in place.")
        public double takeoverMeleeStopDistance = 2.75;
        @Comment("Distance at which Emergency Takeover starts sprinting toward its target.")
        public double takeoverSprintDistance = 8.0;
        @Comment("Make Emergency Takeover equip the highest-damage weapon found in the inventory before melee attacks.")
        public boolean takeoverUseStrongestWeapon = true;
        @Comment("Ticks between highest-damage weapon reevaluations while Emergency Takeover has a target.")
        public int takeoverWeaponRefreshTicks = 10;
        @Comment("Maximum horizontal aim change in degrees per tick during Emergency Takeover.")
        public double takeoverAimYawDegreesPerTick = 12.0;
        @Comment("Maximum vertical aim change in degrees per tick during Emergency Takeover.")
        public double takeoverAimPitchDegreesPerTick = 8.0;
        @Comment("Ticks between target searches when no valid target is currently locked.")
        public int takeoverTargetRefreshTicks = 5;
        @Comment("Enable bounded local obstacle avoidance during Emergency Takeover.")
        public boolean takeoverObstacleAvoidance = true;
        @Comment("Maximum distance in blocks checked by Emergency Takeover obstacle avoidance.")
        public double takeoverAvoidanceLookAhead = 4.0;
        @Comment("Preferred horizontal clearance around obstacles. Exact-width routes remain usable as a fallback.")
        public double takeoverAvoidanceClearance = 0.05;
        @Comment("Number of collision samples used for each obstacle-avoidance direction. Internally capped at 12.")
        public int takeoverAvoidanceProbeSamples = 5;
        @Comment("Ticks between full obstacle-avoidance direction recalculations.")
        public int takeoverAvoidanceRepathTicks = 4;
        @Comment("Minimum ticks to keep a selected detour direction before returning to a direct route.")
        public int takeoverAvoidanceHoldTicks = 12;
        /**
         * The three avoidance angles go from narrow to wide: 35, 65 and then the 100-degree escape
         * angle, which is past 90 and so points partly backward.
         */
        @Comment("First lateral angle in degrees tested while avoiding an obstacle.")
        public double takeoverAvoidanceNarrowAngleDegrees = 35.0;
        @Comment("Second lateral angle in degrees tested while avoiding an obstacle.")
        public double takeoverAvoidanceWideAngleDegrees = 65.0;
        @Comment("Widest escape angle in degrees. Values above 90 allow backing away from a blocking entity.")
        public double takeoverAvoidanceEscapeAngleDegrees = 100.0;
        @Comment("Ticks without sufficient progress before Emergency Takeover reverses its detour side.")
        public int takeoverAvoidanceStuckCheckTicks = 10;
        @Comment("Minimum horizontal distance that counts as progress during a detour.")
        public double takeoverAvoidanceStuckMinimumDistance = 0.25;
        @Comment("Maximum height in blocks that Emergency Takeover may deliberately jump over.")
        public double takeoverMaximumAutoJumpHeight = 1.25;

        @Comment("Allow Emergency Takeover to place or mine blocks when trapped in a closed pit.")
        public boolean takeoverTerrainEscape = true;

        @Comment("Ticks without meaningful pursuit progress before terrain escape takes priority.")
        public int takeoverEscapeDetectionTicks = 30;

        @Comment("Horizontal route progress that resets Emergency Takeover's stuck detector.")
        public double takeoverEscapeMinimumProgress = 0.30;

        @Comment("Horizontal flood-search radius used to distinguish a closed pit from a local obstacle.")
        public int takeoverEscapeSearchRadius = 3;

        @Comment("Horizontal radius used to search for nearby stairs or other rising walkable paths.")
        public int takeoverEscapeRouteSearchRadius = 8;

        @Comment("Vertical blocks copied above and below the player for client-side takeover pathfinding.")
        public int takeoverClientPathVerticalRange = 6;

        /**
         * The snapshot budget, the node limit and the millisecond limit each cap one part of
         * client-side pathfinding: copying the world, searching nodes, and time in the background.
         */
        @Comment("Maximum world cells copied per client tick while building an immutable pathfinding snapshot.")
        public int takeoverClientSnapshotBudget = 2048;

        @Comment("Maximum nodes expanded by one client-side takeover path calculation.")
        public int takeoverClientPathMaxVisitedNodes = 4096;

        @Comment("Maximum milliseconds spent in one background takeover path calculation.")
        public int takeoverClientPathTimeBudgetMillis = 10;

        @Comment("Normal ticks between client-side takeover route recalculations.")
        public int takeoverClientPathReplanTicks = 10;

        @Comment("Ticks between trapped-area probes while Emergency Takeover has no target.")
        public int takeoverClientIdleProbeTicks = 20;

        @Comment("Maximum downward drop included in an automatically followed route.")
        public double takeoverClientMaximumDropHeight = 3.0;

        /**
         * With the defaults, an escape route is followed for 80 ticks (4 seconds) before pillaring
         * is tried. The whole escape attempt is capped at 240 ticks (12 seconds).
         */
        @Comment("Maximum ticks spent following one discovered escape route before falling back to pillaring.")
        public int takeoverEscapeRouteTimeoutTicks = 80;

        @Comment("Maximum horizontal distance from the pillar center before Emergency Takeover may jump.")
        public double takeoverEscapePillarCenterTolerance = 0.17;

        @Comment("Maximum horizontal motion allowed before Emergency Takeover may begin a pillar jump.")
        public double takeoverEscapePillarMotionTolerance = 0.05;

        @Comment("Allow Emergency Takeover to consume tagged basic blocks and pillar upward.")
        public boolean takeoverEscapePlaceBlocks = true;

        @Comment("Allow Emergency Takeover to mine a staircase when no usable pillar block is available.")
        public boolean takeoverEscapeBreakBlocks = true;

        @Comment("Minimum ticks between automatic pillar block placement attempts.")
        public int takeoverEscapeActionIntervalTicks = 4;

        @Comment("Maximum ticks spent in one terrain-escape attempt.")
        public int takeoverEscapeMaximumTicks = 240;

        @Comment("Ticks before terrain escape may retry after an unsuccessful attempt.")
        public int takeoverEscapeRetryCooldownTicks = 100;

        /**
         * This is compared against block hardness. The default of 10.0 sits well below obsidian's
         * 50, so obsidian is not mined unless this value is raised.
         */
        @Comment("Hardest block that terrain escape may mine. Obsidian is 50 and is excluded by default.")
        public double takeoverEscapeMaximumBreakHardness = 10.0;

        @Comment("Multiplier applied to normal player/tool mining progress during terrain escape.")
        public double takeoverEscapeBreakSpeedMultiplier = 1.0;

        @Comment("Radius of the Emergency Takeover killing aura.")
        public double killAuraRadius = 4.5;

        @Comment("Ticks between killing-aura attacks.")
        public int killAuraIntervalTicks = 10;

        /**
         * With the defaults, up to 4 targets are struck every 10 ticks, which is twice per second.
         */
        @Comment("Maximum targets struck by each killing-aura pulse.")
        public int killAuraMaxTargets = 4;

        @Comment("Ticks between attempts to use skills from the active Tensura preset.")
        public int autoCastIntervalTicks = 20;

        @Comment("Held duration supplied to automatically activated held skills.")
        public int autoCastHoldTicks = 10;

        @Comment("Maximum preset skills activated in one Emergency Takeover cycle.")
        public int autoCastMaxSkillsPerCycle = 1;

        @Comment("Require line of sight for Emergency Takeover targets.")
        public boolean autoCastRequireLineOfSight = true;

        /**
         * False by default, so players are not chosen as targets unless this is changed.
         */
        @Comment("Allow Emergency Takeover to target hostile players.")
        public boolean autoCastTargetsPlayers = false;
    }
}
