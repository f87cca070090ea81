// Stand-in for the host's net.minecraft.world.entity.animal.wolf.Wolf.
package net.minecraft.world.entity.animal.wolf;

public class Wolf {
}
