// Stand-in for Minecraft 1.21.1 (resource ids): written from galroro's call sites.
package net.minecraft.resources;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** The id of an entry in a given registry. Keys are interned, so equal keys are the same object. */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    @SuppressWarnings("rawtypes")
    private static final ResourceKey ROOT = new ResourceKey<>(null, ResourceLocation.withDefaultNamespace("root"));

    /** The key of the registry this key belongs to; null only for the root of all registry keys. */
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final ResourceLocation location;

    private ResourceKey(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        this.registryKey = registryKey;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryKey.location + " / " + location, k -> new ResourceKey<>(registryKey, location));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) { return create(ROOT, location); }

    public ResourceLocation location() { return location; }

    /** The key of the registry this key is in (for a registry's own key: the root key). */
    @SuppressWarnings("unchecked")
    public ResourceKey<? extends Registry<T>> registry() { return registryKey != null ? registryKey : (ResourceKey<? extends Registry<T>>) this; }

    public ResourceLocation registryLocation() { return registry().location; }

    public boolean isFor(ResourceKey<? extends Registry<?>> key) { return registryLocation().equals(key.location()); }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> key) {
        return isFor(key) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    @Override public String toString() { return "ResourceKey[" + registryLocation() + " / " + location + "]"; }
}
