// Stand-in for Minecraft 1.21.1 (GUI): written from galroro's call sites.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a container menu, centred as an imageWidth x imageHeight panel. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176, imageHeight = 166, leftPos, topPos, titleLabelX = 8, titleLabelY = 6;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0.0F);
        // Unlike Minecraft, no slots, slot highlight, carried item or tooltip are drawn; only the
        // background and labels.
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** Drawn relative to the panel's corner (leftPos, topPos). */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Unlike Minecraft, which also draws the player inventory title, only the screen title is
        // drawn.
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Closing a container screen also closes the player's open menu. */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    public T getMenu() { return menu; }

    public int getGuiLeft() { return leftPos; }

    public int getGuiTop() { return topPos; }

    public int getXSize() { return imageWidth; }

    public int getYSize() { return imageHeight; }
}
