/*
 * Holds the Yog-Sothoth settings behind a static active instance: acquisition cost and mastery,
 * Time Stop drain, and imaginary-space storage size. Loading deletes an empty file before the base
 * class load.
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

public class YogSothothConfig extends ManasConfig {

    private static final class Holder { private static YogSothothConfig instance; }

    /**
     * Returns null until setInstance runs; settings() is the accessor that handles that case.
     */
    public static YogSothothConfig get() { return Holder.instance; }

    public static void setInstance(YogSothothConfig config) { Holder.instance = config; }

    public static YogSothothSettings settings() {
        YogSothothConfig config = get();
        // Both a missing instance and a null sub-config fall back to a new default object that is
        // not stored, so edits to it are lost.
        return config == null || config.YogSothoth == null
                ? new YogSothothSettings() : config.YogSothoth;
    }

    public YogSothothSettings YogSothoth = new YogSothothSettings();

    public String getFileName() { return "yog_sothoth"; }

    public Path getConfigPath() {
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        Path path = getConfigPath();
        try {
            // Only a zero-byte file is deleted; an IOException is logged, and super.load still
            // runs.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info(
                        "[GalroRo] Deleted empty config {}, rebuilding defaults.", path);
            }
        } catch (IOException exception) {
            GalroRoMod.LOGGER.warn(
                    "[GalroRo] Config pre-check failed ({}): {}",
                    path,
                    exception.getMessage()
            );
        }
        super.load();
    }

    public static class YogSothothSettings extends ManasSubConfig {

        @Comment("Permanent maximum-magicule capacity consumed when the four prerequisite skills evolve into Yog-Sothoth.")
        public double acquisitionMaximumMagiculeCost = 5_000_000.0D;

        @Comment("Mastery granted when Yog-Sothoth is acquired.")
        public int acquisitionGrantMastery = 0;

        @Comment("Magicules consumed once per second while Time Stop is active. This is current magicule, not permanent capacity.")
        public double timeStopMagiculeCostPerSecond = 100_000.0D;

        /**
         * With the defaults, one drain every 20 ticks at 100,000 per drain means a Time Stop held
         * for 6 seconds consumes 600,000 magicules.
         */
        @Comment("Ticks between Time Stop magicule drains. 20 ticks equals one second.")
        public int timeStopDrainIntervalTicks = 20;

        /**
         * Default capacity is 6 × 27 = 162 slots.
         */
        @Comment("Number of pages in Yog-Sothoth's imaginary space. Each page contains 27 slots.")
        public int spatialStoragePages = 6;

        @Comment("Maximum stack size for items stored in Yog-Sothoth's imaginary space.")
        public int spatialStorageMaxStackSize = 999;
    }
}
