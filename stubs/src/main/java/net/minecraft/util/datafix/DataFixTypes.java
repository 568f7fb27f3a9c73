// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.util.datafix;

/** The kinds of saved data the game upgrades between versions (the stand-in upgrades nothing). */
public enum DataFixTypes {
    LEVEL, PLAYER, SAVED_DATA_COMMAND_STORAGE
}
