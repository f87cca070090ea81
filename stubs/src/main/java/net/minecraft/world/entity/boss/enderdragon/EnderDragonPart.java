// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragonPart {
}
