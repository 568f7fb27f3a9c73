// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    /** Takes up to count items out of the slot. */
    ItemStack removeItem(int slot, int count);
    /** Empties the slot and returns what was in it. */
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    void setChanged();
    boolean stillValid(Player player);
    void clearContent();

    default int getMaxStackSize() { return 99; }
}
