// Stand-in for the host's net.minecraft.world.entity.animal.golem.IronGolem.
package net.minecraft.world.entity.animal.golem;

public class IronGolem {
}
