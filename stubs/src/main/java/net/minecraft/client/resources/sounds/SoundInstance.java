// Stand-in for Minecraft 1.21.1 (sound): written from galroro's call sites.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
    SoundEvent getSound();

    float getVolume();

    float getPitch();
}
