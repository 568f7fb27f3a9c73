// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.world;

/** The hand an action is done with. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
