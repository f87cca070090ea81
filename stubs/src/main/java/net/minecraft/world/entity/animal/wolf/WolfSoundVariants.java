// Stand-in for the host's net.minecraft.world.entity.animal.wolf.WolfSoundVariants.
package net.minecraft.world.entity.animal.wolf;

/** The sets of wolf voices. */
public class WolfSoundVariants {
    public enum SoundSet {
        CLASSIC, BIG, ANGRY
    }
}
