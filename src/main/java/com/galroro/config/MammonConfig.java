/*
 * Holds Mammon's acquisition, charge-time, Life Steal and Skill Steal values as a Manas config
 * stored at config/fox_ultimate/mammon.toml, in the same directory as the Hell Sniper file. The
 * static holder is filled by setInstance, and until then settings returns fresh defaults. load
 * deletes a zero-length file and then defers to the parent, with no key migration afterwards.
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
 * Manas configuration for Mammon.
 *
 * A detected zero-byte file is removed before Manas parses it, so the default
 * values are regenerated.
 */
public class MammonConfig extends ManasConfig {
    /**
     * Starts null; only setInstance writes it.
     */
    private static final class Holder {
        private static MammonConfig instance;
    }

    /** Returns the registered configuration instance, or null before registration. */
    public static MammonConfig get() {
        return Holder.instance;
    }

    /**
     * Overwrites any earlier instance; passing null returns settings to the default fallback.
     */
    public static void setInstance(MammonConfig config) {
        Holder.instance = config;
    }

    /**
     * Returns persisted Mammon settings, falling back to defaults when no config
     * instance has been registered yet.
     */
    public static MammonSettings settings() {
        MammonConfig config = get();
        // The fallback object is new on each call, so changes made to it are not kept; after
        // registration every caller gets the shared Mammon field.
        return config == null ? new MammonSettings() : config.Mammon;
    }

    public MammonSettings Mammon = new MammonSettings();

    public String getFileName() {
        return "mammon";
    }

    public Path getConfigPath() {
        // A relative path resolved against the working directory, giving
        // config/fox_ultimate/mammon.toml.
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        Path path = getConfigPath();
        try {
            // A missing file skips the check; only an exactly zero-length file is deleted, while
            // any file with content goes to the parser as is.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.",
                        path
                );
            }
        } catch (IOException exception) {
            // The exception is logged, not rethrown, so a failed size check or delete does not
            // stop the load.
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}",
                    path,
                    exception.getMessage()
            );
        }
        // Runs after the pre-check whatever its outcome, so a deleted empty file is absent when
        // the parent loads.
        super.load();
    }

    public static class MammonSettings extends ManasSubConfig {
        @Comment("Permanent maximum-magicule capacity consumed when mastered Greed awakens into Mammon.")
        public double acquisitionMaximumMagiculeCost = 1_000_000.0D;
        @Comment("Ticks between automatic Mammon acquisition checks.")
        public int acquisitionCheckIntervalTicks = 20;
        @Comment("Mastery granted when Mammon is acquired.")
        public int acquisitionGrantMastery = 0;

        @Comment("Maximum targeting range in blocks for Life Steal and Skill Steal.")
        public double targetingRange = 20.0D;
        @Comment("Base charge time in seconds for Mammon's inherited Heart Control mode. Proximity and desire modifiers scale with this value.")
        public int heartControlBaseChargeSeconds = 10;
        @Comment("Base charge time in seconds for Mammon's Death Wish mode.")
        public int deathWishBaseChargeSeconds = 5;

        /**
         * Worked example at the defaults: a target with 100,000 maximum EP yields 1,000 EP before
         * mastery and 5,000 EP with the mastered fraction below.
         */
        @Comment("Fraction of the target's maximum EP permanently transferred by Life Steal. 0.01 means 1 percent.")
        public double lifeStealEpFraction = 0.01D;
        @Comment("Fraction of the target's maximum EP permanently transferred by Life Steal after Mammon is mastered. 0.05 means 5 percent.")
        public double lifeStealEpFractionMastered = 0.05D;
        @Comment("Magicules consumed by every Life Steal attempt.")
        public double lifeStealMagiculeCost = 3_000.0D;
        @Comment("Life Steal success cooldown in Tensura skill-system seconds.")
        public int lifeStealSuccessCooldownSeconds = 10;
        @Comment("Life Steal failure cooldown in Tensura skill-system seconds.")
        public int lifeStealFailureCooldownSeconds = 3;

        @Comment("Magicules consumed by every Skill Steal attempt.")
        public double skillStealMagiculeCost = 10_000.0D;
        @Comment("Skill Steal success cooldown in Tensura skill-system seconds.")
        public int skillStealSuccessCooldownSeconds = 30;
        @Comment("Skill Steal failure cooldown in Tensura skill-system seconds.")
        public int skillStealFailureCooldownSeconds = 3;
        @Comment("Whether Skill Steal may target players.")
        public boolean skillStealAllowsPlayers = true;
        /**
         * Works together with skillStealAllowsPlayers and the two respect flags below; each of
         * them is a separate boolean switch with its own default.
         */
        @Comment("When true, one living target can only suffer one successful Mammon Skill Steal in its lifetime.")
        public boolean oneSuccessfulSkillStealPerTarget = true;
        @Comment("Whether Skill Steal respects Tensura's no-skill-plunder entity tag.")
        public boolean respectNoSkillPlunderEntityTag = true;
        @Comment("Whether Skill Steal is blocked by Anti-Skill.")
        public boolean respectAntiSkill = true;
    }
}
