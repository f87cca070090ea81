// Stand-in for the host's net.minecraft.world.entity.animal.wolf.WolfSoundVariants.
package net.minecraft.world.entity.animal.wolf;

public class WolfSoundVariants {
}
