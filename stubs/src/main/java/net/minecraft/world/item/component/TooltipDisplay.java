// Stand-in for the host's net.minecraft.world.item.component.TooltipDisplay.
package net.minecraft.world.item.component;

public class TooltipDisplay {
}
