/*
 * Defines the Azathoth skill settings, stored at config/fox_ultimate/azathoth.toml, and upgrades
 * the file while loading it. load first removes a bare "instance =" entry at the very start of the
 * file, keeping a numbered backup. It then lets ManasConfig read the values and rewrites outdated
 * ones: a renamed skill ID, old acquisition-cost defaults and old cooldown defaults. Revision
 * counters stored in the same file record which upgrades have already run, and the file is saved
 * only when something changed. settings() returns a fresh default Settings when no instance is
 * registered, otherwise the registered config's live Azathoth object.
 */
package com.galroro.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public final class AzathothConfig extends ManasConfig {
    /**
     * Holds the registered config; it stays null until setInstance is called.
     */
    private static final class Holder {
        private static AzathothConfig instance;
    }

    public static void setInstance(AzathothConfig value) {
        Holder.instance=value;
    }
    public static Settings settings() {
        // With no instance, each call builds a new default Settings, so any writes to that object
        // are discarded and readers always see plain defaults.
        return Holder.instance == null ? new Settings() : Holder.instance.Azathoth;
    }

    /**
     * The live settings object; load rewrites its fields in place during migration.
     */
    public Settings Azathoth = new Settings();

    public String getFileName() {
        return "azathoth";
    }

    public Path getConfigPath() {
        // Relative to the process working directory; the hard-coded name matches getFileName.
        return Path.of("config", "fox_ultimate", "azathoth.toml");
    }

    @Override
    public void load() {
        Path path = this.getConfigPath();
        try {
            // A missing or non-regular file skips the repair step and goes straight to super.load.
            if (Files.isRegularFile(path)) {
                String contents = Files.readString(path);
                // The pattern matches only at the very start of the text (\A): optional
                // whitespace, "instance", optional spaces or tabs, "=", optional spaces or tabs,
                // then a line break or end of input. For example, "instance =\n[Azathoth]…"
                // becomes "[Azathoth]…". A line such as "instance = x" does not match because a
                // value follows the equals sign.
                String repaired = contents.replaceFirst("\\A\\s*instance[ \\t]*=[ \\t]*(?:\\r?\\n|\\z)", "");
                // If the pattern did not match, the text is unchanged and the file is left
                // untouched.
                if (!repaired.equals(contents)) {
                    // Finds a free backup name: azathoth.toml.pre-singleton-fix.bak first, then
                    // .pre-singleton-fix.1.bak, .2.bak and so on, so earlier backups are never
                    // overwritten.
                    Path backup = path.resolveSibling(path.getFileName() + ".pre-singleton-fix.bak");
                    int suffix = 1;
                    while (Files.exists(backup)) {
                        backup = path.resolveSibling(path.getFileName() + ".pre-singleton-fix." + suffix + ".bak");
                        suffix++;
                    }
                    // The copy happens before the rewrite, so the original survives even if
                    // writeString fails.
                    Files.copy(path, backup);
                    Files.writeString(path, repaired);
                    LoggerFactory.getLogger(AzathothConfig.class).info(
                            "Repaired interrupted Azathoth config save; original preserved at {}", backup);
                }
            }
        } catch (IOException exception) {
            // Any I/O failure aborts load before super.load runs, so no values are read from a
            // half-repaired file.
            throw new IllegalStateException("Could not recover Azathoth config: " + path, exception);
        }

        // The migrations below act on the values just read from the file.
        super.load();
        boolean changed = false;
        if (this.Azathoth.acquisitionRequiredSkills.contains("galroro:beelzebub")) {
            // Copying into a new ArrayList first guarantees replaceAll has a modifiable list,
            // whatever list type the loader produced; every occurrence of the old ID is renamed.
            this.Azathoth.acquisitionRequiredSkills = new ArrayList<>(this.Azathoth.acquisitionRequiredSkills);
            this.Azathoth.acquisitionRequiredSkills.replaceAll(skill ->
                    "galroro:beelzebub".equals(skill) ? "galroro:beelzebuth" : skill);
            changed = true;
        }
        if (this.Azathoth.acquisitionCostRevision < 2) {
            // Exact comparisons only. At revision 0, a cost of 50,000,000 becomes 500,000; at
            // revision 0 or 1, a cost of 5,000,000 becomes 500,000. At revision 1, 50,000,000 is
            // kept, and any other value, such as 750,000, is kept too.
            if ((this.Azathoth.acquisitionCostRevision < 1
                    && Double.compare(this.Azathoth.acquisitionMagiculeCost, 50_000_000.0D) == 0)
                    || Double.compare(this.Azathoth.acquisitionMagiculeCost, 5_000_000.0D) == 0) {
                this.Azathoth.acquisitionMagiculeCost = 500_000.0D;
            }
            // The revision is raised even when the cost was kept, so a user's own value is not
            // revisited on later loads.
            this.Azathoth.acquisitionCostRevision = 2;
            changed = true;
        }
        if (this.Azathoth.cooldownRevision < 1) {
            // Only values equal to the old defaults are replaced; any other override survives.
            if (this.Azathoth.soulCooldownSeconds == 10) this.Azathoth.soulCooldownSeconds = 0;
            if (this.Azathoth.voidCooldownSeconds == 1_200) this.Azathoth.voidCooldownSeconds = 300;
            if (this.Azathoth.teleportCooldownSeconds == 30) this.Azathoth.teleportCooldownSeconds = 5;
            if (this.Azathoth.portalCooldownSeconds == 30) this.Azathoth.portalCooldownSeconds = 5;
            this.Azathoth.cooldownRevision = 1;
            changed = true;
        }
        // Saving writes the raised revisions back, so these migrations do not repeat on the next
        // load.
        if (changed) save();
    }

    public static final class Settings extends ManasSubConfig {
        @Comment("Enable automatic Azathoth acquisition when all requirements are met. Prerequisite skills are always retained.")
        public boolean acquisitionEnabled = true;
        @Comment("Required permanent skill IDs. Every listed skill is required; temporary and sub-instance copies do not count. Invalid or empty lists disable acquisition.")
        public List<String> acquisitionRequiredSkills = new ArrayList<>(List.of(
                "galroro:raphael",
                "galroro:beelzebuth",
                "galroro:veldora",
                "galroro:velgrynd"));
        @Comment("Require every prerequisite skill to be mastered. False requires permanent ownership only.")
        public boolean acquisitionRequiresMastery = true;
        @Comment("Current magicules consumed once on successful acquisition. Does not reduce permanent maximum magicules and is not reduced by skill-use discounts.")
        public double acquisitionMagiculeCost = 500_000.0D;
        /**
         * A fresh file starts at 0 with the 500K default, so the first load still raises it to 2
         * and triggers a save.
         */
        @Comment("Internal migration version for acquisition-cost defaults (50M, then 5M, now 500K). Keep this value when editing the cost.")
        public int acquisitionCostRevision = 0;
        @Comment("Ticks between automatic acquisition checks. 20 ticks = 1 second; minimum 1 tick.")
        public int acquisitionCheckIntervalTicks = 20;
        @Comment("Initial mastery of the acquired Azathoth skill, clamped to its maximum mastery.")
        public int acquisitionGrantMastery = 0;

        @Comment("Internal cooldown-default migration version. Keep this value when editing cooldowns; version 1 updates old defaults once and preserves other overrides.")
        public int cooldownRevision = 0;
        @Comment("Soul Gluttony magicule cost per attempt.")
        public double soulMagiculeCost = 5_000.0D;
        @Comment("Soul Gluttony cooldown in seconds. 0 disables the cooldown for both individual and area modes.")
        public int soulCooldownSeconds = 0;
        @Comment("Soul Gluttony aiming distance in blocks.")
        public double soulRange = 20.0D;
        @Comment("Soul Gluttony area submode radius in blocks. Uses the same cost, hold time, cooldown and strong-target health requirement as individual mode.")
        public double soulAreaRadius = 40.0D;
        @Comment("Ticks continuously aiming at the same target before Soul Gluttony attempts to consume it.")
        public int soulHoldTicks = 20;
        @Comment("Targets above this maximum health must first be weakened.")
        public double soulStrongTargetHealth = 100.0D;
        @Comment("Maximum remaining health fraction for strong targets. 0.1 = 10%.")
        public double soulStrongTargetHealthFraction = 0.10D;
        @Comment("Fraction of Tensura's eligible EP reward converted to permanent EP. Respects no-plunder and summon exclusions.")
        public double soulEpGainFraction = 0.10D;
        @Comment("Fraction of the victim's current magicules recovered on successful consumption.")
        public double soulMagiculeGainFraction = 1.0D;
        @Comment("Recoverable magicules per point of the victim's maximum health.")
        public double soulBodyMagiculesPerHealth = 10.0D;
        @Comment("Barrier and resistance penetration after mastery. Tensura Anti-Skill requires at least 3.")
        public double masteredPenetration = 3.0D;

        @Comment("Void Collapse magicule cost per charge, paid once.")
        public double voidMagiculeCost = 50_000.0D;
        /**
         * Example from the description: 30 of 60 seconds of charge gives 300 × 0.5 = 150 seconds
         * of cooldown.
         */
        @Comment("Maximum Void Collapse cooldown in seconds at full charge. Shorter charges scale proportionally, rounded up to whole seconds. Begins when energy is stored.")
        public int voidCooldownSeconds = 300;
        @Comment("Maximum charge time in seconds.")
        public int voidMaxChargeSeconds = 60;
        @Comment("Elemental damage at full charge. Partial charges scale linearly.")
        public double voidFullChargeDamage = 1_000.0D;
        @Comment("Additional fraction of main-hand attack damage when discharging a charged weapon.")
        public double voidWeaponDamageFraction = 0.10D;

        @Comment("Ordinary and mastered independent storage page counts; 27 slots per page.")
        public int storagePages = 20;
        public int storageMasteredPages = 30;
        public int storageMaxStackSize = 999;

        @Comment("Spatial sight teleport range in blocks.")
        public double teleportRange = 64.0D;
        public double teleportMagiculeCost = 4_000.0D;
        public int teleportCooldownSeconds = 5;
        @Comment("Warp Portal cost per block, using Tensura's native portal menu and travel mechanics.")
        public double portalMagiculeCostPerBlock = 50.0D;
        public int portalChargeTicks = 20;
        public int portalCooldownSeconds = 5;

        @Comment("Dragon Liberation magicule cost and cooldown (seconds).")
        public double dragonMagiculeCost = 50_000.0D;
        public int dragonCooldownSeconds = 60;
        @Comment("Maximum simultaneously active dragon avatars per owner.")
        public int maxDragonAvatars = 3;
        public int dragonDurationSeconds = 300;
        public double dragonAttackRange = 24.0D;
        public double dragonElementalDamage = 80.0D;
        /**
         * 40 ticks is one dragon attack every two seconds.
         */
        public int dragonAttackIntervalTicks = 40;

        public double scorchingAttackSpeedBonus = 1.0D;
        public double scorchingDamageMultiplier = 1.5D;
        public double stormMovementBonus = 0.50D;
        public double stormAreaRadius = 5.0D;
        public double frostArmorBonus = 30.0D;
        public double frostDamageReduction = 0.50D;
        public int frostSlowSeconds = 5;
        /**
         * Potion amplifiers count from zero, so 2 applies Slowness III.
         */
        public int frostSlowAmplifier = 2;

        @Comment("Multidimensional Barrier damage reduction fractions. Uses the highest applicable reduction, without multiplying overlapping categories.")
        public double physicalDamageReduction = 0.70D;
        public double elementalDamageReduction = 0.70D;
        public double projectileDamageReduction = 0.80D;
        public double ultimateDamageReduction = 0.80D;
        @Comment("With Azathoth's passive enabled, a left-click attack instantly destroys a Tensura barrier entity.")
        public boolean breakBarriersOnAttack = true;
    }
}
