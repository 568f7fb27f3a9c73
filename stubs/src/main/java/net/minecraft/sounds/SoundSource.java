// Stand-in for Minecraft 1.21.1: written from galroro's call sites.
package net.minecraft.sounds;

/** The volume category of a sound. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
