// Stand-in for NeoForge 1.21.1 (client events): written from galroro's call sites.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Mod-bus event: layers go into Minecraft.getInstance().gui, bottom first. */
public class RegisterGuiLayersEvent extends Event {
    private List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers() { return Minecraft.getInstance().gui.layers(); }

    /**
     * Unlike NeoForge, which rejects a layer id that is already registered, this stub adds a
     * duplicate id again.
     */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { layers().add(Map.entry(id, layer)); }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) { layers().addFirst(Map.entry(id, layer)); }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { layers().add(indexOf(other) + 1, Map.entry(id, layer)); }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { layers().add(indexOf(other), Map.entry(id, layer)); }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers().size(); i++) if (layers().get(i).getKey().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }
}
