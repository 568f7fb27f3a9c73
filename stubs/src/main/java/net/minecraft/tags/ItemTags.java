// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item tags (the items that carry them add them when they register). */
public final class ItemTags {
    public static final TagKey<Item> AXES = create(ResourceLocation.withDefaultNamespace("axes"));
    public static final TagKey<Item> SWORDS = create(ResourceLocation.withDefaultNamespace("swords"));

    private ItemTags() {}

    public static TagKey<Item> create(ResourceLocation id) { return TagKey.create(Registries.ITEM, id); }
}
