// Stand-in for the host's net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab.
package net.fabricmc.fabric.api.creativetab.v1;

public class FabricCreativeModeTab {
}
