// Stand-in for NeoForge 1.21.1: written from galroro's call sites.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** A {@link DeferredHolder} for an item, made by {@link DeferredRegister.Items}. */
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    protected DeferredItem(ResourceKey<Item> key) { super(key); }
}
