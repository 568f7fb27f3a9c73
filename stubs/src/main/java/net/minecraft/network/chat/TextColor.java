// Stand-in for Minecraft 1.21.1 (chat components): written from galroro's call sites.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

/** An RGB text colour, named when it comes from a formatting code. */
public final class TextColor {
    private final int value;
    private final @Nullable String name;

    private TextColor(int value, @Nullable String name) { this.value = value & 0xFFFFFF; this.name = name; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() && format.getColor() != null ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }
    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value && java.util.Objects.equals(name, t.name); }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
