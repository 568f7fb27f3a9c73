/*
 * Holds the settings read from config/fox_ultimate/raphael.toml: one section whose single flag
 * gates the Great Sage and Degenerate fusion. The shared instance is stored by setInstance and
 * read by get. settings() returns defaults when that instance or its section is null, so callers
 * never see null. load() removes an empty file, then loads.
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

public class RaphaelConfig extends ManasConfig {
    private static final class Holder { private static RaphaelConfig instance; }

    /**
     * Returns null until setInstance is called.
     */
    public static RaphaelConfig get() { return Holder.instance; }

    public static void setInstance(RaphaelConfig config) { Holder.instance = config; }

    public static RaphaelSettings settings() {
        RaphaelConfig config = get();
        // Each fallback is a new RaphaelSettings, so the flag reads false until an instance is
        // set, and edits to the fallback are lost.
        return config == null || config.Raphael == null ? new RaphaelSettings() : config.Raphael;
    }

    public RaphaelSettings Raphael = new RaphaelSettings();

    public String getFileName() { return "raphael"; }

    public Path getConfigPath() {
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }

    @Override
    public void load() {
        Path path = getConfigPath();
        try {
            // A zero-byte file is removed so defaults are rebuilt.
            if (Files.exists(path) && Files.size(path) == 0L) {
                Files.delete(path);
                GalroRoMod.LOGGER.info("[GalroRo] Deleted empty config {}, rebuilding defaults.", path);
            }
        } catch (IOException e) {
            GalroRoMod.LOGGER.warn("[GalroRo] Config pre-check failed ({}): {}", path, e.getMessage());
        }
        // Reached whether or not the pre-check succeeded; an IOException only leaves a warning in
        // the log.
        super.load();
    }

    public static class RaphaelSettings extends ManasSubConfig {
        @Comment("When true, the fusion of Great Sage and Degenerate also needs a hero egg, true hero, demon lord seed or true demon lord.")
        public boolean fusionRequireSpecialRace = false;
    }
}
