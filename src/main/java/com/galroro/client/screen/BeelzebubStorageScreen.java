/*
 * Shows Beelzebub's stomach through Tensura's storage screen, with a fluid column and the
 * predation filter drawn around the panel. open builds the menu from the payload and installs it
 * before showing the screen, and init then asks the overlay to sync. render and mouseClicked each
 * read the fluid map afresh and walk it in the same iteration order, so a cell's position picks
 * the same fluid while the map is unchanged. A left click on a cell sends the menu's container id
 * and that fluid's id to the server.
 */
package com.galroro.client.screen;

import com.galroro.ability.skill.beelzebub.BeelzebubSkill;
import com.galroro.network.OpenBeelzebubStoragePayload;
import com.galroro.network.RequestBeelzebubFluidExtractPayload;
import com.galroro.registry.GalroRoSkills;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.client.screen.SpatialStorageScreen;
import io.github.manasmods.tensura.menu.SpatialStorageMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Tensura's storage screen over Beelzebub's stomach, plus a column of stored fluids left of the
 * panel (a left click draws one bucket) and the predation filter overlay right of it. The fluid
 * amounts are read from the player's synced skill instance, so they follow every extraction.
 */
public class BeelzebubStorageScreen extends SpatialStorageScreen {
    /**
     * Side of one fluid cell in pixels; cells stack with a 2-pixel gap, so each takes 20 pixels of
     * height.
     */
    private static final int FLUID_CELL = 18;
    private static final int FLUID_GAP = 4;

    public BeelzebubStorageScreen(SpatialStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /**
     * Opens the screen the way a menu is opened: the menu carries the server's container id, and
     * its storage is filled by the menu's slot sync.
     */
    public static void open(OpenBeelzebubStoragePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // With no local player, or no Beelzebub instance on it, nothing opens.
        ManasSkillInstance instance = player == null ? null
                : SkillAPI.getSkillsFrom(player).getSkill(GalroRoSkills.BEELZEBUB.get()).orElse(null);
        if (instance == null) {
            return;
        }
        SpatialStorageMenu menu = new SpatialStorageMenu(payload.containerId(), player.getInventory(), instance,
                new SpatialStorageContainer(payload.size(), payload.maxStackSize()));
        // Installing the menu as the player's open container lets the server's slot updates for
        // that container id fill it.
        player.containerMenu = menu;
        minecraft.setScreen(new BeelzebubStorageScreen(menu, player.getInventory(),
                Component.translatable("galroro.skill.mode.beelzebuth.stomach")));
    }

    @Override
    protected void init() {
        super.init();
        // Runs on every init, which includes a window resize, so the filter data is requested
        // again each time.
        PredationFilterOverlay.requestSync();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        Component hovered = null;
        int index = 0;
        for (Map.Entry<ResourceLocation, Integer> fluid : amounts().entrySet()) {
            // Index 2 gives guiTop + 40.
            int y = fluidY(index++);
            graphics.renderItem(new ItemStack(BeelzebubSkill.getBucket(fluid.getKey())), fluidX() + 1, y + 1);
            // Integer division drops a partial bucket, so an amount under one bucket shows 0.
            String buckets = String.valueOf(fluid.getValue() / BeelzebubSkill.BUCKET_VOLUME);
            // Right-aligned against the cell's bottom-right corner, in the style of an item count.
            graphics.drawString(font, buckets, fluidX() + FLUID_CELL - font.width(buckets), y + FLUID_CELL - font.lineHeight, 0xFFFFFF, true);
            if (isInside(mouseX, mouseY, fluidX(), y)) {
                ResourceLocation id = fluid.getKey();
                // The fluid's name comes from the block translation key built from its id, and the
                // tooltip shows the raw amount, not the bucket count.
                hovered = Component.translatable("galroro.skill.beelzebuth.fluid.amount",
                        Component.translatable("block." + id.getNamespace() + "." + id.getPath()), fluid.getValue());
            }
        }
        PredationFilterOverlay.render(graphics, font, getGuiLeft(), getGuiTop(), getXSize(), mouseX, mouseY);
        // Tooltips are drawn last so they sit on top.
        if (hovered != null) graphics.renderTooltip(font, hovered, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The overlay gets the click first, together with the carried stack, and consumes it if
        // the click is its own.
        if (PredationFilterOverlay.mouseClicked(getGuiLeft(), getGuiTop(), getXSize(), mouseX, mouseY, button, menu.getCarried())) {
            return true;
        }
        List<ResourceLocation> fluids = new ArrayList<>(amounts().keySet());
        for (int i = 0; i < fluids.size(); i++) {
            // Only the left button draws fluid; any other button falls through to the normal
            // storage handling.
            if (button == 0 && isInside(mouseX, mouseY, fluidX(), fluidY(i))) {
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
                // Only the request is sent here; the count shown changes once the synced skill
                // instance does.
                NetworkManager.sendToServer(new RequestBeelzebubFluidExtractPayload(menu.containerId, fluids.get(i)));
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private Map<ResourceLocation, Integer> amounts() {
        return minecraft.player == null ? Map.of() : SkillAPI.getSkillsFrom(minecraft.player)
                .getSkill(GalroRoSkills.BEELZEBUB.get()).map(BeelzebubSkill::getStoredFluids).orElse(Map.of());
    }

    private int fluidX() {
        // The column sits left of the panel; with guiLeft 100 it starts at x 78.
        return getGuiLeft() - FLUID_GAP - FLUID_CELL;
    }

    private int fluidY(int index) {
        return getGuiTop() + index * (FLUID_CELL + 2);
    }

    /**
     * Half-open: the right and bottom edges belong to the next cell.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y) {
        // With x 78, mouseX 96 is already outside.
        return mouseX >= x && mouseX < x + FLUID_CELL && mouseY >= y && mouseY < y + FLUID_CELL;
    }
}
