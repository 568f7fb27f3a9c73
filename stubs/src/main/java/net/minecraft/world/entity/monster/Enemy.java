// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world.entity.monster;

/** Marks hostile entities. */
public interface Enemy {}
