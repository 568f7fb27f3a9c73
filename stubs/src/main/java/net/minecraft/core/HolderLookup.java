// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Lookups of registered holders, handed to save and load code. */
public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** All the registries that save/load code may look into. */
    interface Provider {
        @SuppressWarnings("unchecked")
        default <T> Optional<HolderLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return BuiltInRegistries.registry(registryKey).map(r -> key -> ((Registry<T>) r).getHolder(key));
        }
    }
}
