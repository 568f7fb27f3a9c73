// Stand-in for Minecraft 1.21.1 (chat components): written from galroro's call sites.
package net.minecraft.network.chat;

/** The own text of a component (its siblings excluded). */
public interface ComponentContents {
    String resolve();
}
