// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Access to the registries of a server or level (here: the ones in BuiltInRegistries). */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return BuiltInRegistries.registry(key).map(r -> (Registry<E>) r);
    }

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
