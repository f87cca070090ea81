// Stand-in for the host's net.minecraft.world.item.TooltipFlag.
package net.minecraft.world.item;

/** Whether a tooltip is shown in its advanced form. */
public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
