// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects a mod's entries for one registry; once {@link #register(IEventBus)} attached it to the
 * mod bus, the registry's {@link RegisterEvent} builds each entry, registers it and binds its holder.
 */
public class DeferredRegister<T> {
    /** Every register made, in creation order (the loader posts a RegisterEvent for each of their registries). */
    private static final List<DeferredRegister<?>> ALL = Collections.synchronizedList(new ArrayList<>());

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Function<ResourceLocation, ? extends T>> entries = new LinkedHashMap<>();
    private boolean attached, registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        ALL.add(this);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Items createItems(String namespace) { return new Items(namespace); }

    /**
     * NeoForge's DeferredRegister keeps no list of every register made, so it has no all() method
     * like this one.
     */
    public static List<DeferredRegister<?>> all() { return List.copyOf(ALL); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        return register(name, id -> sup.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> func) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        for (DeferredHolder<T, ? extends T> h : entries.keySet())
            if (h.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + name);
        entries.put(holder, func);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
        return DeferredHolder.create(registryKey, id);
    }

    /** Attaches this register to the mod bus so that the registry event adds its entries. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        entries.forEach((holder, func) -> holder.bind(Registry.registerForHolder(registry, holder.getId(), func.apply(holder.getId()))));
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() { return Collections.unmodifiableSet(entries.keySet()); }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }

    public String getNamespace() { return namespace; }

    /** The item register: its holders are {@link DeferredItem}s. */
    public static class Items extends DeferredRegister<Item> {
        /**
         * NeoForge's item register also offers helpers such as registerItem, registerSimpleItem
         * and registerSimpleBlockItem. This stub has only the two plain register methods.
         */
        protected Items(String namespace) { super(Registries.ITEM, namespace); }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            return (DeferredItem<I>) super.register(name, sup);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Function<ResourceLocation, ? extends I> func) {
            return (DeferredItem<I>) super.register(name, func);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> registryKey, ResourceLocation id) {
            return new DeferredItem<>(ResourceKey.create(registryKey, id));
        }
    }
}
