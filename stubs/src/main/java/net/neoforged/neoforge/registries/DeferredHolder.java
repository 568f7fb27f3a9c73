// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry entry known by its key before it exists. Bound to the registry's holder when the
 * registry's {@link RegisterEvent} fires; reading the value before that throws.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<R> key) { this.key = Objects.requireNonNull(key); }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    void bind(Holder.Reference<R> holder) { this.holder = holder; }

    /**
     * This stub binds a holder only when a DeferredRegister's registry event registers its entry.
     * A holder made with create() for an entry registered elsewhere therefore stays unbound.
     * NeoForge's holder instead looks its key up in the registry when used and binds itself.
     */
    public boolean isBound() { return holder != null; }

    @Override
    @SuppressWarnings("unchecked")
    public T get() { return (T) value(); }

    @Override
    public R value() {
        if (holder == null) throw new NullPointerException("Trying to access unbound value: " + key.location());
        return holder.value();
    }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Override
    public boolean is(ResourceLocation id) { return key.location().equals(id); }

    @Override
    public boolean is(ResourceKey<R> other) { return key.equals(other); }

    @Override
    public boolean is(TagKey<R> tag) { return holder != null && holder.is(tag); }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public String getRegisteredName() { return key.location().toString(); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key.location() + "}"; }
}
