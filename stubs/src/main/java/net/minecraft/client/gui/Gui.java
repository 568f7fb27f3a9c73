// Stand-in for Minecraft 1.21.1 (GUI): written from galroro's call sites.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.ResourceLocation;

/** The in-game overlay: named layers drawn bottom to top (no vanilla HUD is drawn). */
public class Gui {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();

    /** The named layers, bottom first; registration events insert into this list. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers() { return layers; }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (var layer : List.copyOf(layers)) layer.getValue().render(graphics, deltaTracker);
    }
}
