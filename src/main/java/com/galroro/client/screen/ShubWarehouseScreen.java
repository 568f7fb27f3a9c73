/*
 * Client screen for browsing a list of skill ids delivered by an open-warehouse payload, combining
 * them, and sending actions back. The left side holds a search box and a scrollable list of seven
 * rows. The right side holds two input slots, a result preview and three buttons: copy, synthesize
 * and prepare gift. Each button sends a request payload carrying `abilitySlot`. Clicking a row
 * selects it, and pressing a row then releasing over a slot drops it in. The result is recomputed
 * locally from the payload's recipes whenever an input changes. Skills in the gift-only set can be
 * selected and gifted but never copied or placed in a slot. `listStart` and `scrollOffset` are
 * shared by filtering, drawing, hit-testing and the `IScrollBar` scrolling logic.
 */
package com.galroro.client.screen;

import com.galroro.network.OpenShubWarehousePayload;
import com.galroro.network.RequestShubWarehouseActionPayload;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.client.screen.templates.IScrollBar;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

public class ShubWarehouseScreen extends Screen implements IScrollBar {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("galroro", "textures/gui/shub_warehouse.png");
    private static final ResourceLocation ABILITY_BAR = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/ability_button.png");
    private static final int IMAGE_WIDTH = 233;
    private static final int IMAGE_HEIGHT = 140;
    private static final int VISIBLE_ROWS = 7;
    /**
     * All slot and button positions are offsets from the texture's top-left corner; `isInside` and
     * the draw calls add `leftPos`/`topPos`.
     */
    private static final int INPUT_A_X = 132;
    private static final int INPUT_A_Y = 70;
    private static final int INPUT_SIZE = 20;
    private static final int INPUT_B_X = 196;
    private static final int INPUT_B_Y = 70;
    private static final int RESULT_X = 158;
    private static final int RESULT_Y = 8;
    private static final int RESULT_SIZE = 28;
    private static final int COPY_X = 128;
    private static final int COPY_Y = 116;
    private static final int BUTTON_SIZE = 20;
    private static final int SYNTH_X = 162;
    private static final int SYNTH_Y = 116;
    private static final int GIFT_X = 196;
    private static final int GIFT_Y = 116;
    /**
     * Echoed unchanged in every request sent from this screen.
     */
    private final int abilitySlot;
    /**
     * Kept in payload order. `filteredSkills` is either this same list or a filtered copy of it.
     */
    private final List<ResourceLocation> allSkills;
    private final Set<ResourceLocation> giftOnlySkills;
    private final List<OpenShubWarehousePayload.RecipeEntry> recipes;
    private List<ResourceLocation> filteredSkills = List.of();
    /**
     * Highlighted row; it is the source for copy, gift and click-to-fill of the input slots.
     */
    private ResourceLocation selected;
    private ResourceLocation inputA;
    private ResourceLocation inputB;
    /**
     * Written only by `updateResult`; null unless both inputs are set and a recipe matches them.
     */
    private ResourceLocation result;
    /**
     * Set when a row is pressed and consumed on mouse release to decide whether a slot was dropped
     * on.
     */
    private ResourceLocation draggedSkill;
    private int leftPos;
    private int topPos;
    private int listStart;
    private float scrollOffset;
    private boolean scrolling;
    private EditBox searchField;

    public ShubWarehouseScreen(OpenShubWarehousePayload payload) {
        super(Component.translatable("galroro.skill.mode.shub_niggurath.warehouse"));
        this.abilitySlot = payload.abilitySlot();
        this.allSkills = payload.skills();
        // `Set.copyOf` gives constant-time lookups for `isGiftOnly` and rejects null elements.
        this.giftOnlySkills = Set.copyOf(payload.giftOnlySkills());
        this.recipes = payload.recipes();
        // Filled here so the list is valid even before `init` runs; `init` resets it again through
        // `filterSkills`.
        this.filteredSkills = allSkills;
    }

    @Override
    protected void init() {
        // `init` runs again when the window is resized. Each run re-centres the panel, resets
        // scrolling and recreates the search box empty.
        leftPos = (width - IMAGE_WIDTH) / 2;
        topPos = (height - IMAGE_HEIGHT) / 2;
        listStart = 0;
        scrollOffset = 0.0F;
        scrolling = false;
        // The search box is 79×9 at offset (19, 27) with no border, so it sits inside the frame
        // drawn by the background texture.
        searchField = new EditBox(font, leftPos + 19, topPos + 27, 79, 9, Component.empty());
        searchField.setBordered(false);
        // Re-filters on every edit of the search text.
        searchField.setResponder(this::filterSkills);
        addRenderableWidget(searchField);
        filterSkills("");
    }

    private void filterSkills(String query) {
        // Matching ignores case and surrounding spaces: the query "  Ab " becomes "ab" and matches
        // any skill whose display name or full id contains it.
        String normalized = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        filteredSkills = normalized.isEmpty()
                ? allSkills
                : allSkills.stream()
                        .filter(skillId -> getSkillName(skillId).getString().toLowerCase(Locale.ROOT).contains(normalized)
                                || skillId.toString().toLowerCase(Locale.ROOT).contains(normalized))
                        .toList();
        // Jumps back to the top, because the old start index could point past the end of a shorter
        // filtered list.
        setScrollOffset(0.0F);
        setListStartIndex(0);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim overlay is drawn here because `renderBackground` below is left empty, keeping
        // `super.render` from painting over the panel.
        renderTransparentBackground(graphics);
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
        renderSkillList(graphics, mouseX, mouseY);
        renderScrollBar(graphics, mouseX, mouseY);
        renderSlots(graphics);
        renderButtonHover(graphics, mouseX, mouseY);
        // `super.render` draws the search box after the panel art, and tooltips come last so they
        // appear above everything.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltips(graphics, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void renderSkillList(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, leftPos + 56, topPos + 7, 0xFFFFFF);
        if (filteredSkills.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("galroro.skill.shub_niggurath.warehouse.empty"), leftPos + 51, topPos + 69, 0x777777);
            return;
        }
        // The number of drawn rows is limited by both the list size and seven rows; e.g. 10 skills
        // with `listStart` 5 draws indices 5 to 9.
        int end = Math.min(filteredSkills.size(), listStart + VISIBLE_ROWS);
        for (int i = listStart; i < end; i++) {
            ResourceLocation skillId = filteredSkills.get(i);
            int x = leftPos + 6;
            // Rows are 13 px tall, matching one half of the 26 px tall ability bar texture.
            int y = topPos + 43 + (i - listStart) * 13;
            // The selected row stays highlighted even without the mouse over it; the highlight
            // uses the lower half of the texture (v = 13).
            boolean hovered = skillId.equals(selected) || isInside(mouseX, mouseY, x - leftPos, y - topPos, 89, 13);
            graphics.blit(ABILITY_BAR, x, y, 0.0F, hovered ? 13.0F : 0.0F, 89, 13, 89, 26);
            MutableComponent name = getSkillName(skillId);
            // Names are cut to 83 px so they fit inside the 89 px bar with a 3 px left margin. The
            // colour comes from the name's style, falling back to white.
            graphics.drawString(font, font.plainSubstrByWidth(name.getString(), 83), x + 3, y + 3,
                    name.getStyle().getColor() == null ? 0xFFFFFF : name.getStyle().getColor().getValue(), false);
        }
    }

    private void renderSlots(GuiGraphics graphics) {
        renderSkillIcon(graphics, inputA, INPUT_A_X, INPUT_A_Y, INPUT_SIZE);
        renderSkillIcon(graphics, inputB, INPUT_B_X, INPUT_B_Y, INPUT_SIZE);
        renderSkillIcon(graphics, result, RESULT_X, RESULT_Y, RESULT_SIZE);
    }

    private void renderSkillIcon(GuiGraphics graphics, ResourceLocation skillId, int x, int y, int size) {
        ManasSkill skill = lookup(skillId);
        // An empty slot, an id missing from the registry, or a skill without an icon leaves the
        // slot blank.
        if (skill == null || skill.getSkillIcon() == null) {
            return;
        }
        graphics.blit(skill.getSkillIcon(), leftPos + x, topPos + y, 0.0F, 0.0F, size, size, size, size);
    }

    private void renderButtonHover(GuiGraphics graphics, int mouseX, int mouseY) {
        // These three conditions repeat the checks in `renderTooltips` and `mouseClicked`, so a
        // button only lights up when a click would act; copy also needs both slots empty.
        boolean canCopy = selected != null && !isGiftOnly(selected) && inputA == null && inputB == null;
        boolean canSynthesize = inputA != null && inputB != null && result != null;
        boolean canGift = selected != null;
        if (canCopy && isInside(mouseX, mouseY, COPY_X, COPY_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            drawButtonHover(graphics, COPY_X, COPY_Y);
        }
        if (canSynthesize && isInside(mouseX, mouseY, SYNTH_X, SYNTH_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            drawButtonHover(graphics, SYNTH_X, SYNTH_Y);
        }
        if (canGift && isInside(mouseX, mouseY, GIFT_X, GIFT_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            drawButtonHover(graphics, GIFT_X, GIFT_Y);
        }
    }

    private void drawButtonHover(GuiGraphics graphics, int x, int y) {
        // The hover overlay is the 20×20 region of the background texture just below the 140 px
        // main panel.
        graphics.blit(BACKGROUND, leftPos + x, topPos + y, 0, IMAGE_HEIGHT, BUTTON_SIZE, BUTTON_SIZE);
    }

    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Slot tooltips take priority over button tooltips, and at most one tooltip is drawn per
        // frame.
        ResourceLocation hovered = null;
        if (inputA != null && isInside(mouseX, mouseY, INPUT_A_X, INPUT_A_Y, INPUT_SIZE, INPUT_SIZE)) {
            hovered = inputA;
        } else if (inputB != null && isInside(mouseX, mouseY, INPUT_B_X, INPUT_B_Y, INPUT_SIZE, INPUT_SIZE)) {
            hovered = inputB;
        } else if (result != null && isInside(mouseX, mouseY, RESULT_X, RESULT_Y, RESULT_SIZE, RESULT_SIZE)) {
            hovered = result;
        }

        if (hovered != null) {
            graphics.renderTooltip(font, getSkillName(hovered), mouseX, mouseY);
        } else if (selected != null && !isGiftOnly(selected) && inputA == null && inputB == null
                && isInside(mouseX, mouseY, COPY_X, COPY_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            graphics.renderTooltip(font, Component.translatable("galroro.skill.shub_niggurath.copy.confirm"), mouseX, mouseY);
        } else if (inputA != null && inputB != null && result != null
                && isInside(mouseX, mouseY, SYNTH_X, SYNTH_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            graphics.renderTooltip(font, Component.translatable("galroro.skill.shub_niggurath.create.confirm"), mouseX, mouseY);
        } else if (selected != null && isInside(mouseX, mouseY, GIFT_X, GIFT_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            // Gift-only skills get a different prepare prompt, though the same request is sent.
            Component tooltip = isGiftOnly(selected)
                    ? Component.translatable("galroro.skill.shub_niggurath.gift.ultimate.prepare")
                    : Component.translatable("galroro.skill.shub_niggurath.gift.prepare");
            graphics.renderTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scroll bar gets the first chance at a left click, before any row or slot test.
        if (button == 0 && clickedScrollBar(mouseX, mouseY)) {
            return true;
        }
        // Clears a drag left over from an earlier press so only a press on a row can start one.
        draggedSkill = null;
        // Clicking outside the search box drops its focus, so `keyPressed` stops swallowing keys.
        if (!searchField.isHovered()) {
            searchField.setFocused(false);
        }

        int end = Math.min(filteredSkills.size(), listStart + VISIBLE_ROWS);
        for (int i = listStart; i < end; i++) {
            // Offsets relative to the panel, the same geometry `renderSkillList` uses, so clicks
            // land on the row that is drawn there.
            int x = 6;
            int y = 43 + (i - listStart) * 13;
            if (button == 0 && isInside(mouseX, mouseY, x, y, 89, 13)) {
                // A press on a row both selects it and starts a drag; `mouseReleased` fills a slot
                // if the release happens over one.
                selected = filteredSkills.get(i);
                draggedSkill = selected;
                playClick();
                return true;
            }
        }

        if (isInside(mouseX, mouseY, INPUT_A_X, INPUT_A_Y, INPUT_SIZE, INPUT_SIZE)) {
            // A right click clears the slot and a left click fills it with a valid selection. Any
            // other click falls through to `super` without touching the result.
            if (button == 1) {
                inputA = null;
            } else if (button == 0 && selected != null && !isGiftOnly(selected)) {
                inputA = selected;
            } else {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            // The preview must be recomputed after any change to either input.
            updateResult();
            playClick();
            return true;
        }

        if (isInside(mouseX, mouseY, INPUT_B_X, INPUT_B_Y, INPUT_SIZE, INPUT_SIZE)) {
            if (button == 1) {
                inputB = null;
            } else if (button == 0 && selected != null && !isGiftOnly(selected)) {
                inputB = selected;
            } else {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            updateResult();
            playClick();
            return true;
        }

        // Copy sends only the selected id, with null as the second id, and closes the screen.
        if (button == 0 && selected != null && !isGiftOnly(selected)
                && inputA == null && inputB == null
                && isInside(mouseX, mouseY, COPY_X, COPY_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            playClick();
            NetworkManager.sendToServer(new RequestShubWarehouseActionPayload(
                    RequestShubWarehouseActionPayload.ACTION_COPY_SELF, abilitySlot, selected, null));
            onClose();
            return true;
        }

        // Synthesize sends both inputs and leaves the screen open with its slots unchanged.
        if (button == 0 && inputA != null && inputB != null && result != null
                && isInside(mouseX, mouseY, SYNTH_X, SYNTH_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            playClick();
            NetworkManager.sendToServer(new RequestShubWarehouseActionPayload(
                    RequestShubWarehouseActionPayload.ACTION_SYNTHESIZE, abilitySlot, inputA, inputB));
            return true;
        }

        // Gift needs only a selection, gift-only or not, and closes the screen.
        if (button == 0 && selected != null && isInside(mouseX, mouseY, GIFT_X, GIFT_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            playClick();
            NetworkManager.sendToServer(new RequestShubWarehouseActionPayload(
                    RequestShubWarehouseActionPayload.ACTION_PREPARE_GIFT, abilitySlot, selected, null));
            onClose();
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Scrolling and any drag end on every release, even when the release is consumed as the
        // end of a scroll.
        boolean wasScrolling = isScrolling();
        setScrolling(false);
        ResourceLocation dragged = draggedSkill;
        draggedSkill = null;
        if (wasScrolling) {
            return true;
        }

        // Gift-only skills are never dropped into a slot; a release anywhere else just ends the
        // drag.
        if (button == 0 && dragged != null && !isGiftOnly(dragged)) {
            if (isInside(mouseX, mouseY, INPUT_A_X, INPUT_A_Y, INPUT_SIZE, INPUT_SIZE)) {
                inputA = dragged;
                updateResult();
                return true;
            }
            if (isInside(mouseX, mouseY, INPUT_B_X, INPUT_B_Y, INPUT_SIZE, INPUT_SIZE)) {
                inputB = dragged;
                updateResult();
                return true;
            }
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Scroll bar dragging only looks at the vertical position.
        if (button == 0 && draggedScrollBar(mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * The result is cleared first so a stale preview disappears when a slot empties or no recipe
     * matches.
     */
    private void updateResult() {
        result = null;
        if (inputA == null || inputB == null) {
            return;
        }
        for (OpenShubWarehousePayload.RecipeEntry recipe : recipes) {
            // Matching ignores order, so a recipe (X, Y) matches inputA = Y with inputB = X; the
            // first matching recipe in payload order wins.
            boolean matches = (recipe.first().equals(inputA) && recipe.second().equals(inputB))
                    || (recipe.first().equals(inputB) && recipe.second().equals(inputA));
            if (matches) {
                result = recipe.result();
                return;
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The 102×91 area covers the rows and the scroll bar column at offset 98; 91 is seven rows
        // of 13 px.
        if (isInside(mouseX, mouseY, 6, 43, 102, 91)) {
            return scrolledScrollBar(deltaY) || super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The search box gets keys first, so its editing keys work before any screen handling.
        if (searchField.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // While the box has focus, every key except 256 (GLFW escape) is swallowed, so typing
        // cannot trigger other bindings; escape still reaches `super`.
        if (searchField.isFocused() && searchField.isVisible() && keyCode != 256) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }

    @Override
    public int getScrollBarX() {
        // The track sits just right of the 89 px rows and spans the same 91 px as the seven
        // visible rows.
        return leftPos + 98;
    }

    @Override
    public int getScrollBarY() {
        return topPos + 43;
    }

    @Override
    public int getScrollBarTotalSpace() {
        return 91;
    }

    /**
     * The filtered count is used, so the scroll range follows the current search.
     */
    @Override
    public int getScrollBarListSize() {
        return filteredSkills.size();
    }

    @Override
    public int getScrollBarRenderCount() {
        return VISIBLE_ROWS;
    }

    @Override
    public float getScrollOffset() {
        return scrollOffset;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * Called by the `IScrollBar` scrolling logic and by `filterSkills`; `renderSkillList` and
     * `mouseClicked` read the result as the first visible index.
     */
    @Override
    public void setListStartIndex(int listStartIndex) {
        this.listStart = listStartIndex;
    }

    @Override
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public void setScrollOffset(float scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    /**
     * The rectangle is half-open and relative to the panel; x = 6 with width 89 covers screen x
     * from `leftPos` + 6 up to but not including `leftPos` + 95.
     */
    private boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= leftPos + x && mouseX < leftPos + x + width && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    private boolean isGiftOnly(ResourceLocation skillId) {
        // Null-safe, so callers can pass an empty slot or selection directly.
        return skillId != null && giftOnlySkills.contains(skillId);
    }

    private static ManasSkill lookup(ResourceLocation skillId) {
        if (skillId == null) {
            return null;
        }
        // Callers treat a null result as an unknown skill.
        return SkillAPI.getSkillRegistry().get(skillId);
    }

    private static MutableComponent getSkillName(ResourceLocation skillId) {
        ManasSkill skill = lookup(skillId);
        // Tensura skills supply a coloured name, which the list uses for its text colour.
        if (skill instanceof TensuraSkill tensuraSkill) {
            return tensuraSkill.getColoredName();
        }
        // Any other registered skill uses its chat display name. An id with no registered skill is
        // shown as its raw id string, and a null id as "null".
        return skill == null ? Component.literal(String.valueOf(skillId)) : skill.getChatDisplayName(false);
    }

    private static void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
