// Stand-in for the host's net.minecraft.client.resources.sounds.SoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** One sound to play. */
public interface SoundInstance {
    SoundEvent getSound();

    float getVolume();

    float getPitch();
}
