// Stand-in for Minecraft 1.21.1 (container menus): written from galroro's call sites.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Where a server menu sends its slot contents: to the client's open menu with the same container id. */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
}
