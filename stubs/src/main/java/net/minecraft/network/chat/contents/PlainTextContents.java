// Stand-in for Minecraft 1.21.1 (chat components): written from galroro's call sites.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    public static final PlainTextContents EMPTY = new PlainTextContents("");
    @Override public String resolve() { return text; }
}
