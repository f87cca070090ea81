// Stand-in for the host's net.minecraft.world.entity.monster.ElderGuardian.
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}
