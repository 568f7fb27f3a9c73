/*
 * Holds the tunable numbers for the Veldora skill as a config object whose single sub-config,
 * VeldoraSettings, carries every value, with static access to one active instance. setInstance
 * stores the instance that get and settings later read. Until setInstance is called, settings
 * falls back to a fresh default-valued sub-config. Loading runs in a fixed order: an empty file on
 * disk is deleted, the base class load runs, then a one-time migration rewrites fields that still
 * hold old shipped values and saves. The balanceRevision field is the shared marker that stops
 * that migration from running again.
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
 * Config for the Veldora skill.
 *
 * File location: config/fox_ultimate/veldora.toml
 *
 * All magicule costs, damage amounts, durations and cooldowns are
 * data-driven here.
 */
public class VeldoraConfig extends ManasConfig {

    // ================================================================
    // Singleton holder for the active config instance.
    // ================================================================
    private static final class Holder { static VeldoraConfig instance; }
    /**
     * Returns null until setInstance has been called, so callers that cannot handle null should go
     * through settings() instead.
     */
    public static VeldoraConfig get() { return Holder.instance; }
    /**
     * Replaces the shared instance for every later get and settings call; passing null makes
     * settings() fall back to defaults again.
     */
    public static void setInstance(VeldoraConfig cfg) { Holder.instance = cfg; }

    /**
     * Null-safe accessor for the active Veldora sub-config. Returns a fresh
     * default-valued sub-config when either the config instance or its nested
     * {@code Veldora} sub-config is null, so callers never get null.
     */
    public static VeldoraSettings settings() {
        // Reading get() once into a local means both null checks and the returned value refer to
        // the same instance, even if setInstance runs in between.
        VeldoraConfig c = get();
        // The fallback is a new object on every call, so changes made to it are not kept and the
        // next caller does not see them.
        return (c != null && c.Veldora != null) ? c.Veldora : new VeldoraSettings();
    }

    /**
     * This is the sub-config that load migrates and settings() hands out; it starts with the
     * defaults declared in VeldoraSettings.
     */
    public VeldoraSettings Veldora = new VeldoraSettings();

    /**
     * getConfigPath appends .toml to this name, so changing it also moves the file that load
     * checks for being empty.
     */
    public String getFileName() {
        return "veldora";
    }

    /** Explicit on-disk path of the config file. */
    public Path getConfigPath() {
        // The path is relative, so it resolves against the process's working directory.
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    /**
     * Deletes a config file that exists but is empty so that defaults are
     * rebuilt, then loads the config and migrates legacy balance defaults once.
     */
    @Override
    public void load() {
        Path p = getConfigPath();
        try {
            // Only a zero-byte file is removed; a missing file or one with any content is left for
            // the base load. Example: a 0-byte veldora.toml is deleted, while a 1-byte one is
            // kept.
            if (Files.exists(p) && Files.size(p) == 0L) {
                Files.delete(p);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.", p);
            }
        } catch (IOException e) {
            // An IOException from size or delete is logged and swallowed, so loading still goes on
            // to super.load with the file as it was.
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}", p, e.getMessage());
        }
        // This must run after the pre-check, so the base load never sees the zero-byte file, and
        // before the migration, so the migration inspects the values read from disk.
        super.load();

        // Any revision below 1, including a negative one, triggers the migration, and a file
        // marked 1 or higher skips it. Example: a file with revision 0 and breathDamage 18 leaves
        // this block with breathDamage 28 and revision 1, and the next load skips the block.
        if (Veldora.balanceRevision < 1) {
            migrateLegacyDefaults(Veldora);
            // The marker is set after migrating and before saving, so the written file records
            // that the migration has already happened.
            Veldora.balanceRevision = 1;
            // Persist the migrated values and the revision marker.
            save();
        }
    }

    /**
     * Version 1 migrates the old shipped Veldora defaults to the current
     * balance. The marker prevents the migration from running again, so any
     * value a user deliberately writes afterward remains authoritative.
     */
    private static void migrateLegacyDefaults(VeldoraSettings c) {
        // Each check changes its field only on an exact match with the old shipped value; a user
        // value such as 0.5 stays 0.5. None of the current defaults equal these old values, so a
        // freshly created file passes through unchanged apart from the revision marker.
        if (Double.compare(c.windDamageReduction, 0.35D) == 0) c.windDamageReduction = 0.80D;
        if (Double.compare(c.thunderDamageReduction, 0.35D) == 0) c.thunderDamageReduction = 0.80D;

        // Each check tests its own field, so the order does not matter: breathDamage 18 becomes 28
        // here, and the next line does not read that new 28 because it only checks
        // breathDamageMastered.
        if (Double.compare(c.breathDamage, 18D) == 0) c.breathDamage = 28D;
        if (Double.compare(c.breathDamageMastered, 28D) == 0) c.breathDamageMastered = 40D;
        // Float.compare against 15F matches the float type of breathRange, whereas the
        // neighbouring fields are doubles.
        if (Float.compare(c.breathRange, 15F) == 0) c.breathRange = 24F;

        if (Double.compare(c.lightningDamage, 45D) == 0) c.lightningDamage = 80D;
        if (Double.compare(c.lightningDamageMastered, 70D) == 0) c.lightningDamageMastered = 120D;
        // Integer fields are matched with ==, so a mastered cooldown of 4 becomes 5 and any other
        // value is kept.
        if (c.lightningCooldownMastered == 4) c.lightningCooldownMastered = 5;

        if (Double.compare(c.domainRadius, 16D) == 0) c.domainRadius = 24D;
        if (Double.compare(c.domainDamage, 12D) == 0) c.domainDamage = 24D;
        // Both durations converge on 30 seconds: a normal duration of 35 and a mastered duration
        // of 45 each become 30.
        if (c.domainDurationSeconds == 35) c.domainDurationSeconds = 30;
        if (c.domainDurationMasteredSeconds == 45) c.domainDurationMasteredSeconds = 30;
        // An old spacing of 40 ticks (2 seconds) becomes 20 ticks (1 second), so an unchanged file
        // fires wind blades twice as often after migration.
        if (c.domainWindBladeIntervalTicks == 40) c.domainWindBladeIntervalTicks = 20;
        if (Double.compare(c.domainKnockback, 0.75D) == 0) c.domainKnockback = 0.15D;
        if (c.domainCooldown == 240) c.domainCooldown = 120;
        // The old normal and mastered cooldowns shared the value 240, but they migrate to
        // different targets: 120 and 90.
        if (c.domainCooldownMastered == 240) c.domainCooldownMastered = 90;
    }

    // ================================================================
    // Config section
    // ================================================================
    public static class VeldoraSettings extends ManasSubConfig {

        /**
         * Setting this back to 0 by hand makes the next load rerun the migration, which again
         * rewrites only fields that still hold the old values checked in migrateLegacyDefaults.
         */
        @Comment("Internal balance-default migration version. Keep this value when editing settings; version 1 updates old defaults once and preserves other overrides.")
        public int balanceRevision = 0;

        // ----------------------------------------------------------------
        // Passive
        // ----------------------------------------------------------------

        @Comment("Passive wind damage boost multiplier. 0.5 means +50% wind damage.")
        public double  windDamageBoost      = 0.5D;

        @Comment("Passive lightning damage boost multiplier. 0.6 means +60% lightning damage.")
        public double  thunderDamageBoost   = 0.6D;

        /**
         * Example: 10 incoming wind damage with a 0.8 reduction leaves 2.
         */
        @Comment("Passive reduction for incoming wind damage. 0.8 means 80% less damage.")
        public double  windDamageReduction  = 0.8D;

        @Comment("Passive reduction for incoming lightning damage. 0.8 means 80% less damage.")
        public double  thunderDamageReduction = 0.8D;

        @Comment("Chance for Storm Guard to knock back a nearby melee attacker. 0.2 means 20%.")
        public float   counterAttackChance  = 0.2F;

        @Comment("Knockback strength applied by Storm Guard.")
        public double  counterKnockback     = 1.5D;

        // ----------------------------------------------------------------
        // Skill 1: Storm Breath
        // ----------------------------------------------------------------

        @Comment("Magicule cost per second while holding Storm Breath.")
        public double  magiculeCostBreath           = 350.0D;

        /**
         * Example: holding Storm Breath for 4 seconds costs 1,400 magicules normally and 800 when
         * mastered, from the two per-second rates.
         */
        @Comment("Magicule cost per second while holding Storm Breath when mastered.")
        public double  magiculeCostBreathMastered   = 200.0D;

        @Comment("Damage dealt by Storm Breath.")
        public double  breathDamage                 = 28.0D;

        @Comment("Damage dealt by Storm Breath when mastered.")
        public double  breathDamageMastered         = 40.0D;

        @Comment("Storm Breath range in blocks.")
        public float   breathRange                  = 24.0F;

        /**
         * This value is in ticks, while breathCooldown below is in seconds; 100 ticks is 5
         * seconds.
         */
        @Comment("Reserved breath duration value in ticks. 20 ticks = 1 second.")
        public float   breathDuration               = 100.0F;

        @Comment("Cooldown after releasing Storm Breath, in seconds.")
        public int     breathCooldown               = 3;

        // ----------------------------------------------------------------
        // Skill 2: Storm Lightning
        // ----------------------------------------------------------------

        @Comment("Magicule cost for Storm Lightning.")
        public double  magiculeCostLightning         = 2000.0D;

        @Comment("Magicule cost for Storm Lightning when mastered.")
        public double  magiculeCostLightningMastered = 1000.0D;

        @Comment("Storm Lightning target/raycast range in blocks.")
        public double  lightningRange               = 30.0D;

        @Comment("Primary damage dealt by Storm Lightning.")
        public double  lightningDamage              = 80.0D;

        @Comment("Primary damage dealt by Storm Lightning when mastered.")
        public double  lightningDamageMastered      = 120.0D;

        /**
         * Example: with lightningDamage 80 the secondary damage is 80 × 0.25 = 20, and with the
         * mastered 120 it is 30.
         */
        @Comment("Secondary magic damage as a fraction of Storm Lightning primary damage.")
        public double  lightningSecondaryDamageMultiplier = 0.25D;

        @Comment("Black lightning impact radius in blocks.")
        public float   lightningRadius              = 4.0F;

        @Comment("Additional black lightning visual bolts spawned around the impact.")
        public int     lightningAdditionalVisual    = 12;

        @Comment("Storm Lightning cooldown in seconds.")
        public int     lightningCooldown            = 6;

        @Comment("Storm Lightning cooldown in seconds when mastered.")
        public int     lightningCooldownMastered    = 5;

        // ----------------------------------------------------------------
        // Skill 3: Storm Domain
        // ----------------------------------------------------------------

        @Comment(
                "Flat minimum activation magicule cost for Storm Domain. Actual cost is the higher of this and the configured maximum-magicule fraction."
        )
        public double  magiculeCostDomain            = 10000.0D;

        /**
         * Example: at a maximum of 300,000 magicules the 0.03 fraction gives 9,000, which beats
         * the mastered flat 6,000, so 9,000 is charged; at 100,000 the fraction gives 3,000, so
         * 6,000 is charged.
         */
        @Comment(
                "Flat minimum activation magicule cost for Storm Domain when mastered. The maximum-magicule fraction still applies."
        )
        public double  magiculeCostDomainMastered    = 6000.0D;

        @Comment(
                "Fraction of maximum magicules charged when Storm Domain starts, or the flat minimum if higher. 0.03 means 3%; consumes current magicules, not maximum capacity."
        )
        public double  domainActivationMaxMagiculeFraction = 0.03D;

        /**
         * Example: at 1,000,000 maximum magicules the upkeep is 3,000 per second, or 90,000 over a
         * full 30-second domain.
         */
        @Comment(
                "Fraction of maximum magicules consumed from current magicules each second while Storm Domain is active. 0.003 means 0.3% per second; insufficient energy ends the domain."
        )
        public double  domainUpkeepMaxMagiculeFractionPerSecond = 0.003D;

        @Comment("Storm Domain radius in blocks.")
        public double  domainRadius                  = 24.0D;

        @Comment("Storm Domain radius in blocks when mastered.")
        public double  domainRadiusMastered          = 32.0D;

        @Comment("Wind blade damage dealt by each Storm Domain pulse.")
        public double  domainDamage                  = 24.0D;

        @Comment("Storm Domain lightning target radius in blocks. Used by opening and periodic skill lightning.")
        public double  domainLightningTargetRadius   = 32.0D;

        @Comment("Tensura black lightning damage dealt to hostile enemies when Storm Domain is pressed.")
        public double  domainOpeningBlackLightningDamage = 55.0D;

        @Comment("Secondary magic damage dealt by the Storm Domain opening black lightning.")
        public double  domainOpeningBlackLightningSecondaryDamage = 18.0D;

        @Comment("Impact radius of each Storm Domain opening black lightning bolt.")
        public float   domainOpeningBlackLightningImpactRadius = 2.0F;

        @Comment("Additional visual bolts for each Storm Domain opening black lightning strike.")
        public int     domainOpeningBlackLightningAdditionalVisual = 4;

        @Comment("Storm Domain active duration in seconds.")
        public int     domainDurationSeconds         = 30;

        /**
         * By default this equals the unmastered duration, so mastery lengthens the domain only if
         * one of the two values is changed.
         */
        @Comment("Storm Domain active duration in seconds when mastered.")
        public int     domainDurationMasteredSeconds = 30;

        /**
         * Pulses, wind-blade volleys and lightning volleys each have their own interval, by
         * default 10, 20 and 40 ticks, so two pulse intervals fit in one wind-blade interval and
         * four in one lightning interval.
         */
        @Comment("Ticks between Storm Domain pulses. 10 ticks = 0.5 seconds.")
        public int     domainTickInterval            = 10;

        @Comment("Ticks between Storm Domain wind blade volleys. 20 ticks = 1 second. Set to 0 to disable wind blades.")
        public int     domainWindBladeIntervalTicks  = 20;

        @Comment("Knockback strength applied by Storm Domain pulses.")
        public double  domainKnockback               = 0.15D;

        @Comment("Movement Interference effect amplifier applied by Storm Domain pulses.")
        public int     domainMovementInterferenceLevel = 1;

        @Comment("Storm Domain cooldown in seconds.")
        public int     domainCooldown                = 120;

        @Comment("Storm Domain cooldown in seconds when mastered.")
        public int     domainCooldownMastered        = 90;

        @Comment("Ticks between Storm Domain barrier shell visual refreshes.")
        public int     domainBarrierVisualInterval   = 5;

        @Comment("Particle point count used for the Storm Domain barrier shell visual.")
        public int     domainBarrierShellPoints      = 72;

        @Comment("If true, Storm Domain temporarily forces thunderstorm weather while active.")
        public boolean domainThunderstormWeather     = true;

        @Comment("Legacy compatibility setting; no longer used. Domain lightning now uses deterministic skill strikes.")
        public float   domainVanillaLightningChance  = 0.30f;

        @Comment("Legacy compatibility setting; no longer used. Configure domainLightningIntervalTicks for skill strikes.")
        public int     domainVanillaLightningIntervalTicks = 20;

        @Comment("Ticks between deterministic Storm Domain skill-lightning volleys. 40 ticks = 2 seconds.")
        public int     domainLightningIntervalTicks  = 40;

        @Comment("Primary damage of periodic Storm Domain skill lightning.")
        public double  domainLightningDamage         = 35.0D;

        @Comment("Secondary magic damage of periodic Storm Domain skill lightning.")
        public double  domainLightningSecondaryDamage = 10.0D;

        /**
         * This cap and domainLightningMaxTargets are separate: a pulse or opening volley may hit
         * up to 8 hostiles, while each periodic lightning volley hits at most 3.
         */
        @Comment("Maximum hostile targets affected by one Storm Domain pulse or opening volley.")
        public int     domainMaxTargets              = 8;

        @Comment("Maximum hostile targets struck by each periodic Storm Domain lightning volley.")
        public int     domainLightningMaxTargets     = 3;

        // ----------------------------------------------------------------
        // Skill 4: Storm Black Magic Slash
        // ----------------------------------------------------------------

        @Comment("Magicule cost for Storm Black Magic Slash.")
        public double  magiculeCostSlash             = 2300.0D;

        @Comment("Magicule cost for Storm Black Magic Slash when mastered.")
        public double  magiculeCostSlashMastered     = 1200.0D;

        @Comment("Primary damage dealt by Storm Black Magic Slash.")
        public double  slashDamage                   = 65.0D;

        @Comment("Primary damage dealt by Storm Black Magic Slash when mastered.")
        public double  slashDamageMastered           = 95.0D;

        @Comment("Storm Black Magic Slash range in blocks.")
        public float   slashRange                    = 20.0F;

        @Comment("Maximum hold time for Storm Black Magic Slash in ticks. 200 ticks = 10 seconds.")
        public int     slashMaxHoldTicks             = 200;

        /**
         * With the defaults, raising and swinging take 12 + 6 = 18 ticks, or 0.9 seconds, before
         * the slash effect can start.
         */
        @Comment("Ticks spent raising the sword overhead before Storm Black Magic Slash swings.")
        public int     slashRaiseTicks               = 12;

        @Comment("Ticks spent swinging the sword down. The slash effect activates only after this completes.")
        public int     slashSwingTicks               = 6;

        @Comment("Incoming damage reduction while raising or swinging Storm Black Magic Slash. 0.3 means 30% less damage.")
        public double  slashGuardDamageReduction     = 0.30D;

        /**
         * Example: at 40 maximum health, 4 or more damage taken within one second interrupts the
         * preparation.
         */
        @Comment("Damage accumulated over one second, as a fraction of maximum health, required to interrupt the slash preparation. 0.1 means 10%.")
        public double  slashInterruptDamageFraction  = 0.10D;

        @Comment("Maximum aiming turn from the starting direction during slash preparation, in degrees.")
        public double  slashAimConeDegrees           = 35.0D;

        @Comment("Mist beam length for Storm Black Magic Slash in blocks. Higher values make the gluttony-mist-like visual longer.")
        public float   slashMistRange                = 36.0F;

        @Comment("Life of each Storm Black Magic Slash mist beam entity in ticks. It is refreshed while the key is held.")
        public int     slashMistLifeTicks            = 35;

        @Comment("Ticks between Storm Black Magic Slash mist beam damage applications. 10 ticks = 0.5 seconds.")
        public int     slashMistDamageIntervalTicks  = 10;

        @Comment("Secondary lightning elemental damage multiplier for Storm Black Magic Slash mist hits.")
        public float   slashMistSecondaryDamageMultiplier = 0.25F;

        @Comment("Knockback strength applied by Storm Black Magic Slash mist hits.")
        public float   slashMistKnockback            = 1.2F;

        /**
         * Example: with the 0.60 multiplier below, this 4-second cooldown would become 2.4 seconds
         * when mastered, because this mode has no dedicated mastered cooldown field.
         */
        @Comment("Storm Black Magic Slash cooldown in seconds before mastery multiplier.")
        public int     slashCooldown                 = 4;

        @Comment("Generic cooldown multiplier used by modes that do not have a dedicated mastered cooldown.")
        public double  masteredCooldownMultiplier    = 0.60D;
    }
}
