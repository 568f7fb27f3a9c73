// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values by id, in registration order. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value under the id, or null. */
    T get(ResourceLocation id);

    default T get(ResourceKey<T> key) { return get(key.location()); }

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }

    /** The id of a registered value, or null. */
    ResourceLocation getKey(T value);

    /** Same as {@link #getKey}: the id of a registered value, or null. */
    default ResourceLocation getId(T value) { return getKey(value); }

    default Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(getKey(value)).map(id -> ResourceKey.create(key(), id));
    }

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) { return getHolder(key.location()); }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key.location()));
    }

    /** The registered holder of the value, or a direct holder for an unregistered one. */
    Holder<T> wrapAsHolder(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Stream<T> stream();

    Stream<Holder.Reference<T>> holders();

    /** The holders that carry the tag. */
    default Stream<Holder.Reference<T>> getTag(TagKey<T> tag) { return holders().filter(h -> h.is(tag)); }

    Holder.Reference<T> register(ResourceKey<T> key, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
