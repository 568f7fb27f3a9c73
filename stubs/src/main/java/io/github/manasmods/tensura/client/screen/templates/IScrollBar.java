// Stand-in for Tensura (scroll bars of list screens): written from galroro's call sites.
package io.github.manasmods.tensura.client.screen.templates;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * A vertical scroll bar over a list that shows {@link #getScrollBarRenderCount} rows of
 * {@link #getScrollBarListSize}. The offset runs from 0 (top) to 1 (bottom) and sets the first
 * shown row; the handle is {@value #HANDLE_WIDTH}x{@value #HANDLE_HEIGHT} within the bar's total space.
 */
public interface IScrollBar {
    int HANDLE_WIDTH = 12;
    int HANDLE_HEIGHT = 15;
    ResourceLocation HANDLE = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/scroll_bar.png");

    int getScrollBarX();
    int getScrollBarY();
    int getScrollBarTotalSpace();
    int getScrollBarListSize();
    int getScrollBarRenderCount();
    float getScrollOffset();
    boolean isScrolling();
    void setListStartIndex(int listStartIndex);
    void setScrolling(boolean scrolling);
    void setScrollOffset(float scrollOffset);

    default boolean canScroll() { return getScrollBarListSize() > getScrollBarRenderCount(); }

    /** Sets the offset (clamped to 0..1) and the first row it shows. */
    default void scrollTo(float offset) {
        float clamped = Math.max(0.0F, Math.min(1.0F, offset));
        setScrollOffset(clamped);
        setListStartIndex(Math.round(clamped * Math.max(0, getScrollBarListSize() - getScrollBarRenderCount())));
    }

    default void renderScrollBar(GuiGraphics graphics, int mouseX, int mouseY) {
        int y = getScrollBarY() + (int) ((getScrollBarTotalSpace() - HANDLE_HEIGHT) * getScrollOffset());
        graphics.blit(HANDLE, getScrollBarX(), y, canScroll() ? 0 : HANDLE_WIDTH, 0, HANDLE_WIDTH, HANDLE_HEIGHT);
    }

    /** A click on the bar starts dragging the handle there; true if the bar took the click. */
    default boolean clickedScrollBar(double mouseX, double mouseY) {
        if (!canScroll() || mouseX < getScrollBarX() || mouseX >= getScrollBarX() + HANDLE_WIDTH
                || mouseY < getScrollBarY() || mouseY >= getScrollBarY() + getScrollBarTotalSpace()) return false;
        setScrolling(true);
        return draggedScrollBar(mouseY);
    }

    /** While dragging, puts the handle's centre at the mouse; true if dragging. */
    default boolean draggedScrollBar(double mouseY) {
        if (!isScrolling()) return false;
        scrollTo((float) ((mouseY - getScrollBarY() - HANDLE_HEIGHT / 2.0) / (getScrollBarTotalSpace() - HANDLE_HEIGHT)));
        return true;
    }

    /** The wheel moves the list one row per notch; true if it scrolled. */
    default boolean scrolledScrollBar(double delta) {
        if (!canScroll()) return false;
        scrollTo(getScrollOffset() - (float) (delta / (getScrollBarListSize() - getScrollBarRenderCount())));
        return true;
    }
}
