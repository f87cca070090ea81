// Stand-in for the host's net.minecraft.world.item.Item.
package net.minecraft.world.item;

public class Item {
}
