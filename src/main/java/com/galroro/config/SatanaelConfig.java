/*
 * Defines the Satanael skill's tuning values and loads them from a TOML file under
 * config/fox_ultimate, resolved against the working directory. A static holder keeps one shared
 * instance, and get returns null until setInstance stores one. Loading runs in three steps: a text
 * pre-check of the file, the base ManasConfig load, then a single-value correction. The pre-check
 * deletes a zero-byte file and notes whether the file text sets the wrath gain to 1.0. If the
 * loaded value then really is 1.0, it is rewritten to 0.1 and saved; every other tuning value
 * lives in the settings object held by the Satanael field.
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

public class SatanaelConfig extends ManasConfig {

    /**
     * Keeps the shared instance in a nested class, so it is reached only through get and
     * setInstance; nothing assigns it automatically, so it starts as null.
     */
    private static final class Holder {
        static SatanaelConfig instance;
    }

    public static SatanaelConfig get() {
        return Holder.instance;
    }

    public static void setInstance(SatanaelConfig config) {
        Holder.instance = config;
    }

    /**
     * Created eagerly, so the coded defaults exist even before load runs.
     */
    public SatanaelSettings Satanael = new SatanaelSettings();

    public String getFileName() {
        return "satanael";
    }

    /**
     * Resolves to config/fox_ultimate/satanael.toml relative to the working directory; the
     * pre-check in load inspects exactly this path, so it must stay in step with getFileName.
     */
    public Path getConfigPath() {
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        Path path = getConfigPath();
        // Set only from the file's own text, so the rewrite below needs the file itself to spell
        // out 1.0, and a value reaching 1.0 any other way is left alone.
        boolean migrateLegacyWrathGain = false;
        try {
            // A zero-byte file is removed rather than parsed and the deletion is logged; the base
            // load then finds no file at this path, and the rewrite flag stays false.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info("[GalroRo] Deleted empty config {}, rebuilding defaults.", path);
            } else if (Files.exists(path)) {
                // Removing all whitespace lets spaced forms such as
                // "wrathGainPerDominatedEnemyPerSecond = 1.0" match the single compact pattern
                // below.
                String compact = Files.readString(path).replaceAll("\\s+", "");
                // This is a plain substring test, so "=1.05" and "=1.00" also set the flag; the
                // numeric check after the base load sorts them out: 1.05 differs from 1.0 by 0.05
                // and is kept, while 1.00 passes.
                migrateLegacyWrathGain =
                        compact.contains("wrathGainPerDominatedEnemyPerSecond=1.0");
            }
        } catch (IOException e) {
            // A failed read or delete is only logged; the flag stays false and the base load still
            // runs, so a failing pre-check never stops loading.
            GalroRoMod.LOGGER.warn("[GalroRo] Config pre-check failed ({}): {}", path, e.getMessage());
        }
        super.load();
        // Requires both the file text and the loaded number to show 1.0; the 1e-7 tolerance avoids
        // depending on exact double equality.
        if (migrateLegacyWrathGain &&
                Math.abs(this.Satanael.wrathGainPerDominatedEnemyPerSecond - 1.0D) < 1.0e-7D) {
            this.Satanael.wrathGainPerDominatedEnemyPerSecond = 0.1D;
            // Saving at once writes 0.1 back, so the file text no longer matches the pattern and
            // the rewrite does not repeat on the next load.
            this.save();
        }
    }

    /**
     * Tick counts convert at 20 per second, as the field comments' examples show (900 ticks = 45
     * seconds); fields named in seconds use skill-system seconds instead.
     */
    public static class SatanaelSettings extends ManasSubConfig {
        @Comment("Soul points required to evolve mastered Wrath into Satanael.")
        public int requiredSoulPoints = 25_000;

        @Comment("Ticks between automatic Satanael acquisition checks.")
        public int acquisitionCheckIntervalTicks = 20;

        @Comment("Mastery granted when Satanael is acquired.")
        public int acquisitionGrantMastery = 0;

        @Comment("Chance for a Wrath Crystal to drop when the victim or killer has a Rampage effect.")
        public double wrathCrystalDropChance = 0.01D;

        @Comment("Ticks between Magicule Breeder Reactor pulses. 50 ticks = 2.5 seconds.")
        public int breederPulseTicks = 50;

        @Comment("Fraction of maximum magicule restored by each reactor pulse.")
        public double breederMagiculeFraction = 0.02D;

        @Comment("Chance to gain one Rampage level at or below natural maximum magicule.")
        public double breederRampageChance = 0.06D;

        @Comment("Chance to gain one Rampage level above natural maximum magicule.")
        public double breederAboveMaxRampageChance = 0.10D;

        @Comment("Extra reactor output multiplier contributed by each dominated enemy.")
        public double breederEfficiencyPerDominatedEnemy = 0.10D;

        @Comment("Base Satanael Rampage duration in ticks. 900 ticks = 45 seconds.")
        public int rampageDurationTicks = 900;

        /**
         * With the defaults, the 900-tick base plus three 100-tick combat extensions equals this
         * 1200 cap.
         */
        @Comment("Maximum Rampage duration after combat extensions. 1200 ticks = 60 seconds.")
        public int rampageMaximumDurationTicks = 1_200;

        @Comment("Maximum Satanael Rampage level.")
        public int rampageMaximumLevel = 10;

        @Comment("Rampage duration added when attacking or being attacked.")
        public int rampageCombatExtensionTicks = 100;

        @Comment("Health ratio below which Rampage gain chance is multiplied by the low-health multiplier.")
        public double lowHealthThreshold = 0.50D;

        /**
         * The default of 0.25 lies below lowHealthThreshold's 0.50, so a health ratio of 0.20 is
         * under both thresholds.
         */
        @Comment("Health ratio below which Rampage gain chance is multiplied by the critical-health multiplier.")
        public double criticalHealthThreshold = 0.25D;

        @Comment("Rampage gain chance multiplier below the low-health threshold.")
        public double lowHealthChanceMultiplier = 1.50D;

        @Comment("Rampage gain chance multiplier below the critical-health threshold.")
        public double criticalHealthChanceMultiplier = 2.00D;

        @Comment("Ticks without attacking or being attacked before combat ends. 200 ticks = 10 seconds.")
        public int combatTimeoutTicks = 200;

        @Comment("Fraction of maximum magicule restored each second while the player is in combat after being attacked.")
        public double combatMagiculeRecoveryFraction = 0.01D;

        @Comment("Ticks between losing Rampage levels after leaving combat.")
        public int rampageDecayIntervalTicks = 100;

        /**
         * With the default rampageMaximumLevel of 10, each per-level value times ten gives the
         * full-level total, for example 10 × 100 = 1000 attack damage.
         */
        @Comment("Armor added per Satanael Rampage level.")
        public double rampageArmorPerLevel = 20.0D;

        @Comment("Attack damage added per Satanael Rampage level.")
        public double rampageAttackPerLevel = 100.0D;

        @Comment("Attack speed added per Satanael Rampage level.")
        public double rampageAttackSpeedPerLevel = 0.60D;

        @Comment("Movement speed added per Satanael Rampage level.")
        public double rampageMovementSpeedPerLevel = 0.20D;

        @Comment("Swimming speed multiplier added per Satanael Rampage level.")
        public double rampageSwimSpeedPerLevel = 2.00D;

        @Comment("Knockback resistance added per Satanael Rampage level.")
        public double rampageKnockbackResistancePerLevel = 0.50D;

        @Comment("Magicule consumed once per second while holding Wrath Domination.")
        public double dominationMagiculeCost = 100.0D;

        @Comment("Wrath Domination radius in blocks.")
        public double dominationRadius = 30.0D;

        @Comment("Rampage and domination duration. 800 ticks = 40 seconds.")
        public int dominationDurationTicks = 800;

        @Comment("Hold ticks required for Wrath Domination to add one more Rampage level.")
        public int dominationLevelIntervalTicks = 200;

        @Comment("Ticks between Wrath Domination area scans and effect refreshes.")
        public int dominationApplyIntervalTicks = 10;

        @Comment("Ticks between domination AI target refreshes.")
        public int dominationRetargetIntervalTicks = 10;

        @Comment("Ticks between forced melee attacks when a mob's own AI rejects its dominated target.")
        public int dominationForcedAttackIntervalTicks = 20;

        @Comment("Navigation speed used to force dominated mobs toward each other.")
        public double dominationForcedMovementSpeed = 1.30D;

        @Comment("Ticks between Wrath Domination sounds while holding the mode.")
        public int dominationSoundIntervalTicks = 20;

        @Comment("Volume of the Wrath Domination sound.")
        public double dominationSoundVolume = 10.0D;

        @Comment("Pitch of the Wrath Domination sound.")
        public double dominationSoundPitch = 1.0D;

        /**
         * This 0.1 default is also the value load writes over a stored 1.0, so fresh and rewritten
         * files end up with the same value.
         */
        @Comment("Wrath percentage absorbed per dominated enemy each second.")
        public double wrathGainPerDominatedEnemyPerSecond = 0.10D;

        @Comment("Wrath percentage lost each second while outside combat with no dominated enemies.")
        public double wrathDecayPerSecond = 1.0D;

        @Comment("Wrath percentage required to activate Stampede.")
        public double stampedeRequiredWrath = 100.0D;

        @Comment("Stampede duration. 600 ticks = 30 seconds.")
        public int stampedeDurationTicks = 600;

        /**
         * Unlike the neighbouring tick fields, 360 here means six minutes of skill-system time.
         */
        @Comment("Stampede cooldown in Tensura skill-system seconds. Do not convert this value to ticks.")
        public int stampedeCooldownSeconds = 360;

        @Comment("Ticks between full-power reactor pulses during Stampede.")
        public int stampedeBreederPulseTicks = 10;

        @Comment("Base reactor output multiplier during Stampede.")
        public double stampedeBreederBaseMultiplier = 5.0D;

        @Comment("Additional reactor output multiplier gained each second during Stampede.")
        public double stampedeBreederGrowthPerSecond = 0.10D;

        @Comment("Attack damage gained each second during Stampede.")
        public double stampedeAttackPerSecond = 20.0D;

        @Comment("Armor gained each second during Stampede.")
        public double stampedeArmorPerSecond = 5.0D;

        @Comment("Movement speed multiplier gained each second during Stampede.")
        public double stampedeSpeedPerSecond = 0.02D;

        @Comment("Magicule gain attribute added each second during Stampede.")
        public double stampedeMagiculeOutputPerSecond = 0.05D;

        @Comment("Ticks between Stampede aura particle emissions.")
        public int stampedeParticleIntervalTicks = 2;

        @Comment("Particle count emitted during Stampede.")
        public int stampedeParticleCount = 5;

        @Comment("Stampede activation sound volume.")
        public double stampedeSoundVolume = 3.0D;

        @Comment("Stampede activation sound pitch.")
        public double stampedeSoundPitch = 0.65D;

        @Comment("Forced Weakness duration after Stampede. 2400 ticks = 2 minutes.")
        public int stampedeWeaknessDurationTicks = 2_400;

        @Comment("Zero-based Satanael Weakness amplifier. 1 means Weakness II.")
        public int stampedeWeaknessAmplifier = 1;

        /**
         * Stored as a negative number because it is a penalty.
         */
        @Comment("Attack damage penalty enforced during post-Stampede weakness.")
        public double stampedeWeaknessAttackPenalty = -8.0D;

        @Comment("Ticks between mastery point gains while holding Wrath Domination.")
        public int masteryPointIntervalTicks = 100;
    }
}
