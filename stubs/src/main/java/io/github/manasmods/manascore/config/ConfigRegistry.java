// Stand-in for ManasCore (config): written from galroro's call sites.
package io.github.manasmods.manascore.config;

import io.github.manasmods.manascore.config.api.ManasConfig;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded configs, one per class. */
public final class ConfigRegistry {
    private static final Map<Class<?>, ManasConfig> CONFIGS = new ConcurrentHashMap<>();

    private ConfigRegistry() {}

    /** Keeps the config and loads it (its file is written with defaults first if missing). */
    public static <T extends ManasConfig> T registerConfig(T config) {
        CONFIGS.put(config.getClass(), config);
        config.load();
        return config;
    }

    /**
     * The registered config of this class. A config class that its owner never registered in this
     * process (e.g. another mod's) is made with its no-argument constructor and registered here.
     */
    public static <T extends ManasConfig> T getConfig(Class<T> type) {
        ManasConfig config = CONFIGS.get(type);
        if (config == null) {
            try {
                config = registerConfig(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Config " + type.getName() + " is not registered and cannot be made", e);
            }
        }
        return type.cast(config);
    }
}
