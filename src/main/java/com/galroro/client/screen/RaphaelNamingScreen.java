package com.galroro.client.screen;

import com.galroro.menu.RaphaelNamingMenu;
import com.galroro.network.OpenRaphaelNamingPayload;
import com.galroro.network.RequestRaphaelRenamePayload;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Naming screen over the slot-less RaphaelNamingMenu. The field starts with the suggested name;
 * Enter sends the trimmed name with the prompt's container id and skill id, Escape closes without
 * an answer.
 */
public class RaphaelNamingScreen extends AbstractContainerScreen<RaphaelNamingMenu> {
    private final String nameKey;
    private final ResourceLocation skillId;
    private EditBox nameField;

    public RaphaelNamingScreen(RaphaelNamingMenu menu, Inventory inventory, String nameKey, ResourceLocation skillId) {
        super(menu, inventory, Component.translatable("galroro.skill.raphael.naming"));
        this.nameKey = nameKey;
        this.skillId = skillId;
        this.imageWidth = 176;
        this.imageHeight = 44;
    }

    /**
     * Opens the screen the way a menu is opened, minus the menu type this menu does not have: the
     * menu carries the prompt's id, so closing the screen reports that same id.
     */
    public static void open(OpenRaphaelNamingPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        RaphaelNamingMenu menu = new RaphaelNamingMenu(payload.containerId(), player.getInventory());
        player.containerMenu = menu;
        minecraft.setScreen(new RaphaelNamingScreen(menu, player.getInventory(), payload.nameKey(), payload.skillId()));
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize, so the field is rebuilt with the suggested name.
        nameField = new EditBox(font, leftPos + 8, topPos + 20, imageWidth - 16, 16, Component.translatable(nameKey));
        nameField.setValue(Component.translatable(nameKey).getString());
        setFocused(nameField);
        addRenderableWidget(nameField);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
    }

    /**
     * Only the title: the menu has no inventory to label.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, 0xFFFFFF, false);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are GLFW Enter and keypad Enter.
        if (keyCode == 257 || keyCode == 335) {
            confirm();
            return true;
        }
        // The focused field takes every key but 256 (Escape), so typing never closes the screen.
        if (nameField.keyPressed(keyCode, scanCode, modifiers)
                || nameField.isFocused() && nameField.isVisible() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * A blank name sends nothing and keeps the screen open.
     */
    private void confirm() {
        String name = nameField.getValue().trim();
        if (name.isEmpty()) {
            return;
        }
        if (name.length() > RequestRaphaelRenamePayload.MAX_NAME_LENGTH) {
            name = name.substring(0, RequestRaphaelRenamePayload.MAX_NAME_LENGTH);
        }
        NetworkManager.sendToServer(new RequestRaphaelRenamePayload(menu.containerId, skillId, name));
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
