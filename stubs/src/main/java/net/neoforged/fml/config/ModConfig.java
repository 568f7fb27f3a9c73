// Stand-in for NeoForge FML (FancyModLoader): written from galroro's call sites.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A config file of a mod, built from a {@link ModConfigSpec}; the file lies under config/. */
public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public ModConfigSpec getSpec() { return spec; }
    public String getFileName() { return fileName; }

    /** Loads the spec from config/&lt;fileName&gt; relative to the working directory. */
    public void load() { spec.load(Path.of("config", fileName)); }
}
