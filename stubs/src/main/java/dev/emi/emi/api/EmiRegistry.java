// Stand-in for EMI (plugin API): written from galroro's call sites.
package dev.emi.emi.api;

import net.minecraft.client.gui.screens.Screen;

/** What a plugin registers into. */
public interface EmiRegistry {
    /** Adds a source of screen areas EMI keeps its panels out of, for screens of the class. */
    <T extends Screen> void addExclusionArea(Class<T> clazz, EmiExclusionArea<T> area);
}
