package com.galroro.config;

import io.github.manasmods.manascore.config.api.ManasConfig;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Uriel's config file, config/fox_ultimate/uriel.toml. It has no entries yet: Uriel's acquisition
 * has no configured gate, and nothing reads a Uriel setting. Without entries the file is always
 * empty, so the zero-byte pre-check of the other configs is left out.
 */
public class UrielConfig extends ManasConfig {
    private static final class Holder { private static UrielConfig instance; }

    /**
     * Returns null until setInstance is called.
     */
    public static UrielConfig get() { return Holder.instance; }

    public static void setInstance(UrielConfig config) { Holder.instance = config; }

    public String getFileName() { return "uriel"; }

    public Path getConfigPath() {
        return Paths.get("config", "fox_ultimate", getFileName() + ".toml");
    }
}
