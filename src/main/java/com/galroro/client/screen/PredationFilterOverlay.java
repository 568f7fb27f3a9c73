package com.galroro.client.screen;

import com.galroro.ability.skill.beelzebub.PredationFilter;
import com.galroro.network.RequestPredationFilterSyncPayload;
import com.galroro.network.SyncPredationFilterPayload;
import com.galroro.network.UpdatePredationFilterPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.tensura.client.screen.SpatialStorageScreen;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * The predation filter panel, beside the right edge of a stomach screen: one cell per filtered
 * item. A left click with an item on the cursor adds that item, a right click on a cell removes
 * it; either sends the whole new list, and the panel shows what the server syncs back. The
 * Beelzebub storage screen draws and feeds it itself; Tensura's Gluttony storage screen gets it
 * through the screen events.
 */
@EventBusSubscriber(modid = "galroro", value = Dist.CLIENT)
public final class PredationFilterOverlay {
    private static final int COLUMNS = 4;
    private static final int ROWS = (PredationFilter.MAX_ENTRIES + COLUMNS - 1) / COLUMNS;
    private static final int CELL = 18;
    private static final int GAP = 4;
    private static final int PADDING = 4;
    private static final int HEADER = 12;
    private static final int WIDTH = PADDING * 2 + COLUMNS * CELL;
    private static final int HEIGHT = HEADER + PADDING * 2 + ROWS * CELL;
    private static List<ResourceLocation> entries = List.of();

    private PredationFilterOverlay() {
    }

    @FunctionalInterface
    public interface BoundsConsumer {
        void accept(int x, int y, int width, int height);
    }

    /**
     * The one layout for drawing, clicks and EMI: a single panel GAP pixels right of the screen's
     * panel, level with its top.
     */
    public static void forEachOverlayBound(int guiLeft, int guiTop, int xSize, BoundsConsumer consumer) {
        consumer.accept(guiLeft + xSize + GAP, guiTop, WIDTH, HEIGHT);
    }

    public static void applySync(SyncPredationFilterPayload payload) {
        entries = List.copyOf(payload.items());
    }

    public static void requestSync() {
        NetworkManager.sendToServer(new RequestPredationFilterSyncPayload());
    }

    public static void render(GuiGraphics graphics, Font font, int guiLeft, int guiTop, int xSize, int mouseX, int mouseY) {
        int left = guiLeft + xSize + GAP;
        graphics.fill(left, guiTop, left + WIDTH, guiTop + HEIGHT, 0xC0101010);
        graphics.drawString(font, Component.translatable("galroro.predation_filter.title"), left + PADDING, guiTop + PADDING, 0xFFFFFF, false);
        Component hovered = null;
        for (int i = 0; i < entries.size(); i++) {
            int x = cellX(left, i);
            int y = cellY(guiTop, i);
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(entries.get(i)));
            graphics.renderItem(stack, x + 1, y + 1);
            if (isInside(mouseX, mouseY, x, y, CELL, CELL)) hovered = stack.getHoverName();
        }
        // Drawn last so it sits over the cells.
        if (hovered != null) graphics.renderTooltip(font, hovered, mouseX, mouseY);
    }

    /**
     * True when the click fell on the panel, so the screen below does not act on it too.
     */
    public static boolean mouseClicked(int guiLeft, int guiTop, int xSize, double mouseX, double mouseY, int button, ItemStack carried) {
        int left = guiLeft + xSize + GAP;
        if (!isInside(mouseX, mouseY, left, guiTop, WIDTH, HEIGHT)) return false;
        List<ResourceLocation> edited = new ArrayList<>(entries);
        if (button == 0 && !carried.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(carried.getItem());
            if (edited.contains(id) || edited.size() >= PredationFilter.MAX_ENTRIES) return true;
            edited.add(id);
        } else if (button == 1) {
            int index = cellAt(left, guiTop, mouseX, mouseY);
            if (index < 0 || index >= edited.size()) return true;
            edited.remove(index);
        } else {
            return true;
        }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        NetworkManager.sendToServer(new UpdatePredationFilterPayload(edited));
        return true;
    }

    private static int cellX(int left, int index) {
        return left + PADDING + index % COLUMNS * CELL;
    }

    private static int cellY(int top, int index) {
        return top + HEADER + PADDING + index / COLUMNS * CELL;
    }

    private static int cellAt(int left, int top, double mouseX, double mouseY) {
        for (int i = 0; i < PredationFilter.MAX_ENTRIES; i++) {
            if (isInside(mouseX, mouseY, cellX(left, i), cellY(top, i), CELL, CELL)) return i;
        }
        return -1;
    }

    /**
     * Half-open: the right and bottom edges belong to the next area.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * The same test as the EMI plugin: Tensura's storage screen over Gluttony's menu.
     */
    private static boolean isGluttonyStorage(SpatialStorageScreen screen) {
        return screen.getMenu().getSkill() == UniqueSkills.GLUTTONY.get();
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof SpatialStorageScreen screen && isGluttonyStorage(screen)) requestSync();
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (event.getScreen() instanceof SpatialStorageScreen screen && isGluttonyStorage(screen)) {
            render(event.getGuiGraphics(), Minecraft.getInstance().font, screen.getGuiLeft(), screen.getGuiTop(),
                    screen.getXSize(), event.getMouseX(), event.getMouseY());
        }
    }

    @SubscribeEvent
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getScreen() instanceof SpatialStorageScreen screen && isGluttonyStorage(screen)
                && mouseClicked(screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(), event.getMouseX(),
                event.getMouseY(), event.getButton(), screen.getMenu().getCarried())) {
            event.setCanceled(true);
        }
    }

    /**
     * The filter belongs to the world left, so it is not shown in the next one.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        entries = List.of();
    }
}
