// Stand-in for Minecraft 1.21.1 (container menus): written from galroro's call sites.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** Makes the client-side copy of a menu from its id and the player's inventory. */
public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
