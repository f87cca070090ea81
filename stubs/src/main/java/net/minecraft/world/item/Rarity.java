// Stand-in for the host's net.minecraft.world.item.Rarity.
package net.minecraft.world.item;

/** How rare an item is shown to be. */
public enum Rarity {
    RARE,
    EPIC
}
