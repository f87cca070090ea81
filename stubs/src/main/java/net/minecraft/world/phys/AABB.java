// Stand-in for the host's net.minecraft.world.phys.AABB.
package net.minecraft.world.phys;

public class AABB {
}
