// Stand-in for the host's net.minecraft.world.item.Rarity.
package net.minecraft.world.item;

public class Rarity {
}
