// Stand-in for EMI (plugin API): written from galroro's call sites.
package dev.emi.emi.api;

import java.util.function.Consumer;
import dev.emi.emi.api.widget.Bounds;
import net.minecraft.client.gui.screens.Screen;

/** Reports the areas of a screen that EMI must not cover. */
@FunctionalInterface
public interface EmiExclusionArea<T extends Screen> {
    void addExclusionArea(T screen, Consumer<Bounds> consumer);
}
