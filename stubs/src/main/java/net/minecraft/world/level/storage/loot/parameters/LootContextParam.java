// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A named, typed value a loot context may carry. */
public final class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }
    @Override public String toString() { return "<parameter " + name + ">"; }
}
