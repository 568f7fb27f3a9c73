/*
 * Holds the Hell Sniper tuning values as a Manas config stored at
 * config/fox_ultimate/hell_sniper.toml, plus a static slot through which other code reaches the
 * registered instance. setInstance must run before get returns anything but null, and settings
 * covers that gap by handing back default values. Loading runs in three steps: clear away an empty
 * file, let the parent class load, then strip two retired placement keys from the HellSniper
 * section and save only if at least one was removed.
 */
package com.galroro.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.galroro.GalroRoMod;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Manas configuration for Hell Sniper.
 *
 * A detected zero-byte file is removed before Manas parses it, so the default
 * values are regenerated.
 */
public class HellSniperConfig extends ManasConfig {
    /**
     * The field starts null and changes only through setInstance, so get returns null until
     * registration and the most recently set instance afterwards.
     */
    private static final class Holder {
        private static HellSniperConfig instance;
    }

    public static HellSniperConfig get() {
        return Holder.instance;
    }

    /**
     * Replaces any earlier instance without checks; passing null sends settings back to the
     * default fallback.
     */
    public static void setInstance(HellSniperConfig config) {
        Holder.instance = config;
    }

    /**
     * Returns the runtime configuration, falling back to compiled defaults when
     * no instance has been registered yet.
     */
    public static HellSniperSettings settings() {
        // When nothing is registered, a new default object is built on every call, so edits made
        // to the returned object are lost on the next call; once registered, all callers share the
        // live HellSniper field.
        HellSniperConfig config = get();
        return config == null ? new HellSniperSettings() : config.HellSniper;
    }

    /**
     * The migration in load reads the section named HellSniper, the same name as this field.
     */
    public HellSniperSettings HellSniper = new HellSniperSettings();

    public String getFileName() {
        return "hell_sniper";
    }

    public Path getConfigPath() {
        // A relative path, so it resolves against the process working directory; getFileName
        // supplies the stem, giving config/fox_ultimate/hell_sniper.toml.
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        Path path = getConfigPath();
        // The check has to finish before super.load runs, because an empty file is only replaced
        // by defaults if it is gone when the parent loads.
        try {
            // A missing file skips the check entirely; only an exactly zero-length file is
            // deleted, so a file holding just whitespace or comments is left for the parser.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.",
                        path
                );
            }
        } catch (IOException exception) {
            // An IOException from the size check or the delete is only logged, and loading
            // continues with whatever file is still on disk.
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}",
                    path,
                    exception.getMessage()
            );
        }
        // Runs even when the pre-check failed, and must come before the migration so getConfig
        // reflects the file just loaded.
        super.load();

        // Remove obsolete placement options and save the file if any were present.
        CommentedConfig section = getConfig().get("HellSniper");
        // section is null when the loaded config has no HellSniper table; then neither key is
        // removed and nothing is saved.
        boolean placementMigrated = section != null && section.remove("projectileLaunchOffset") != null;
        // Kept as its own statement rather than joined with a short-circuit, so the second key is
        // still removed when the first one already was; if both keys are present, both go and a
        // single save follows.
        if (section != null && section.remove("projectileLaunchGap") != null) {
            placementMigrated = true;
        }
        // A file containing neither retired key is not rewritten.
        if (placementMigrated) {
            getConfig().save();
        }
    }

    /**
     * The type returned by settings(); each public field's initial value is the default used both
     * for a freshly generated file and for the fallback object before registration.
     */
    public static class HellSniperSettings extends ManasSubConfig {
        @Comment("Minimum current magicule and permanent maximum-magicule capacity required to awaken Hell Sniper. The acquisition consumes the configured permanent capacity cost afterward.")
        public double acquisitionRequiredMaximumMagicule = 3_000_000.0D;
        @Comment("Permanent maximum-magicule capacity consumed when Hell Sniper awakens. The default reduces a 3,000,000 capacity to 2,000,000.")
        public double acquisitionMaximumMagiculeCost = 1_000_000.0D;
        @Comment("Ticks between automatic Hell Sniper acquisition checks.")
        public int acquisitionCheckIntervalTicks = 20;
        @Comment("Mastery granted when Hell Sniper is acquired. Sniper is retained and is not consumed.")
        public int acquisitionGrantMastery = 0;

        @Comment("Maximum distance in blocks at which Sniping can acquire and retain a target.")
        public double targetingRange = 100.0D;
        @Comment("Magicules consumed when a valid target is locked and the cast begins.")
        public double magiculeCost = 5_000.0D;
        @Comment("Magicules consumed once when Infinite Sniping starts. Repeated shots do not consume additional magicules.")
        public double infiniteMagiculeCost = 50_000.0D;
        @Comment("Cooldown in Tensura skill-system seconds, counted from the moment the cast starts. Earlier magic circles keep running independently, so this alone decides how often Sniping can be re-fired.")
        public int cooldownSeconds = 3;
        @Comment("How many real seconds the Sniping activation button must be held before the needle can be released. The progress uses Tensura's native casting display.")
        public int snipingChargeSeconds = 2;
        @Comment("How many real seconds the Infinite Sniping activation button must be held before the formation can be released. This mode is available after mastery.")
        public int infiniteChargeSeconds = 10;
        @Comment("Cooldown for Infinite Sniping in Tensura skill-system seconds. 600 seconds is ten minutes; this value is intentionally stored in seconds, not ticks.")
        public int infiniteCooldownSeconds = 600;
        @Comment("Number of fixed magic circles summoned by Infinite Sniping. Values are clamped to 3-32 at runtime.")
        public int infiniteCircleCount = 8;
        @Comment("Requested radius in blocks of the Infinite Sniping circle formation. The runtime automatically enlarges this radius when necessary to prevent the rendered magic circles from overlapping.")
        public double infiniteRingRadius = 7.0D;
        @Comment("Minimum empty distance in blocks between adjacent Infinite Sniping circles.")
        public double infiniteMinimumCircleSpacing = 1.0D;
        @Comment("Radius in blocks around the fixed formation centre used to acquire targets.")
        public double infiniteTargetingRange = 100.0D;
        @Comment("Duration in seconds for which Infinite Sniping attacks after its firing warm-up has completed.")
        public int infiniteDurationSeconds = 60;
        @Comment("Ticks between Infinite Sniping volleys. One volley fires at most one beam from each circle and rotates through every eligible target.")
        public int infiniteShotIntervalTicks = 20;
        @Comment("Ticks between the starts of consecutive Infinite Sniping circle appearance animations. A value of 2 lets the next circle begin just before the previous one finishes its 2.5-tick supplied appearance animation.")
        public int infiniteAppearanceStaggerTicks = 2;
        @Comment("Direct magic-bullet damage dealt before the impact explosion.")
        public double damage = 500.0D;
        @Comment("Direct magic-bullet damage dealt after Hell Sniper is mastered.")
        public double damageMastered = 800.0D;
        @Comment("Vanilla explosion power at the impact point. TNT uses power 4.")
        public float explosionPower = 4.0F;
        @Comment("Whether the impact explosion destroys terrain.")
        public boolean explosionDestroysTerrain = true;

        @Comment("Speed in blocks per tick of the homing needle released from the magic circle.")
        public double projectileSpeed = 2.0D;
        @Comment("Exact distance in blocks from the caster's eye position to the centre of the fixed Sniping magic circle.")
        public double projectileLaunchDistance = 1.0D;
        @Comment("Duration in ticks of the smooth magic-circle appearance phase.")
        public int appearanceDurationTicks = 3;
        @Comment("Duration in ticks of the rotating middle-circle aiming phase.")
        public int aimingDurationTicks = 80;
        @Comment("Ticks spent in the firing animation before the ray projectile is released. The animation's two secondary circles finish expanding around tick 13, so values above that let the firing pose play out before the shot leaves.")
        public int firingWarmupTicks = 30;
        @Comment("Maximum vertical adjustment, in degrees, used while a magic circle tracks a target. The default limits the smooth adjustment to 35 degrees up or down.")
        public double verticalAimLimitDegrees = 35.0D;
        @Comment("Maximum vertical aim change per server tick, in degrees. Smaller values make the circle turn more gradually.")
        public double verticalAimStepDegrees = 4.0D;
        @Comment("Half-angle, in degrees, of the cone an Infinite Sniping circle may fire into. Each formation circle keeps the outward bearing it spawned with, so this stops it firing backwards through its own face. Together with the vertical limit it defines what a circle can reach; 180 restores firing in every direction.")
        public double infiniteFiringConeDegrees = 60.0D;
        @Comment("Ticks the firing pose may remain after impact when the target survives.")
        public int postFireDurationTicks = 6;
    }
}
