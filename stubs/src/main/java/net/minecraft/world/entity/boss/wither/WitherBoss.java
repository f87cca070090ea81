// Stand-in for the host's net.minecraft.world.entity.boss.wither.WitherBoss.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
