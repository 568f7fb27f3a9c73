// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/** An advancement known to the server, by id. */
public record AdvancementHolder(ResourceLocation id) {}
