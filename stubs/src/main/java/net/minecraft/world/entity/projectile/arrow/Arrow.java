// Stand-in for the host's net.minecraft.world.entity.projectile.arrow.Arrow.
package net.minecraft.world.entity.projectile.arrow;

public class Arrow {
}
