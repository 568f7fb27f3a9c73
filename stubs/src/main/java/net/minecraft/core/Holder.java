// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value, possibly registered under a key; registered values carry their tags. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean isBound() { return true; }

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    /** Looks the key up in its registry, so any holder of a registered value sees that value's tags. */
    @SuppressWarnings("unchecked")
    default boolean is(TagKey<T> tag) {
        return unwrapKey().flatMap(k -> BuiltInRegistries.registry(k.registry()))
                .flatMap(r -> ((Registry<T>) r).getHolder(unwrapKey().get())).map(h -> h.is(tag)).orElse(false);
    }

    default Stream<TagKey<T>> tags() { return Stream.empty(); }

    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public boolean is(TagKey<T> tag) { return false; }
    }

    /** The holder a registry keeps for each of its entries. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        /**
         * A reference with no tags gives false in this stub; in Minecraft, asking a reference
         * whose tags are not yet bound throws.
         */
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }

        public void bindTags(Collection<TagKey<T>> newTags) { tags.clear(); tags.addAll(newTags); }
        public void addTag(TagKey<T> tag) { tags.add(tag); }

        @Override public boolean equals(Object o) { return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false); }
        @Override public int hashCode() { return key.hashCode(); }
        @Override public String toString() { return "Reference{" + key.location() + "=" + value + "}"; }
    }
}
