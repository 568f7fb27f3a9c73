/*
 * Container menu with no slots and no menu type that only records the player who opened it. It
 * stays valid while that player is alive, and shift-clicking moves nothing because quickMoveStack
 * returns an empty stack.
 */
package com.galroro.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class RaphaelNamingMenu extends AbstractContainerMenu {
    private final Player player;

    public RaphaelNamingMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        this.player = inventory.player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }
}
