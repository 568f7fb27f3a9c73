// Stand-in for Minecraft 1.21.1 (GUI): written from galroro's call sites.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field with a cursor; typing needs it focused, visible and editable. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor;
    private boolean bordered = true, editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public boolean isBordered() { return bordered; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public int getCursorPosition() { return cursor; }

    public void moveCursorTo(int position) { cursor = Math.clamp(position, 0, value.length()); }

    /** Inserts at the cursor, dropping control characters and whatever passes the maximum length. */
    public void insertText(String text) {
        // Unlike Minecraft, which also strips the section sign, only ISO control characters are
        // removed here.
        String clean = text.codePoints().filter(c -> !Character.isISOControl(c))
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        String kept = clean.substring(0, Math.min(clean.length(), Math.max(0, maxLength - value.length())));
        if (kept.isEmpty()) return;
        value = value.substring(0, cursor) + kept + value.substring(cursor);
        cursor += kept.length();
        changed();
    }

    /** Deletes count characters after the cursor, or before it when negative. */
    public void deleteChars(int count) {
        int from = Math.clamp(cursor + Math.min(count, 0), 0, value.length()), to = Math.clamp(cursor + Math.max(count, 0), 0, value.length());
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    /** Handles Backspace, Delete, arrows, Home and End; other keys are left to the screen. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored, unlike Minecraft, where Shift selects, Ctrl moves or deletes by
        // word and Ctrl+A/C/V/X use the selection and clipboard.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursorTo(cursor + 1);
            case 263 -> moveCursorTo(cursor - 1);
            case 268 -> moveCursorTo(0);
            case 269 -> moveCursorTo(value.length());
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Unlike Minecraft, no cursor, selection or hint text is drawn, and the border is a flat
        // grey fill rather than the text field sprite.
        if (bordered) graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, 0xFFA0A0A0);
        graphics.drawString(font, value, getX() + (bordered ? 4 : 0), getY() + (height - 8) / 2, 0xE0E0E0, true);
    }
}
