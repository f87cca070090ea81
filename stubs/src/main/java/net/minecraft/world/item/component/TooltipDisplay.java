// Stand-in for the host's net.minecraft.world.item.component.TooltipDisplay.
package net.minecraft.world.item.component;

/** Which parts of a tooltip are shown. */
public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {}
}
