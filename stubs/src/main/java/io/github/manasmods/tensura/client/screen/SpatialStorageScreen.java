// Stand-in for Tensura (spatial storage screen): written from galroro's call sites.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** The screen of a {@link SpatialStorageMenu}: the storage above the player's inventory. */
public class SpatialStorageScreen extends AbstractContainerScreen<SpatialStorageMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/spatial_storage.png");

    public SpatialStorageScreen(SpatialStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, getGuiLeft(), getGuiTop(), 0, 0, getXSize(), 222);
    }
}
