// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/** A change to an attribute, identified by id: added to the base, to the base multiplier, or multiplying the total. */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }

    public boolean is(ResourceLocation id) { return this.id.equals(id); }
}
