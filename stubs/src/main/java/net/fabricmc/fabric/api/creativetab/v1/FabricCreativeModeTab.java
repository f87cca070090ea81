// Stand-in for the host's net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

/** Starts a creative tab that a mod registers itself. */
public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {}

    public static CreativeModeTab.Builder builder() {
        return new CreativeModeTab.Builder();
    }
}
