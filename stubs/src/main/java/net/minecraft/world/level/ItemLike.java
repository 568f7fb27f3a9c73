// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything an item stack can be made from. */
public interface ItemLike {
    Item asItem();
}
