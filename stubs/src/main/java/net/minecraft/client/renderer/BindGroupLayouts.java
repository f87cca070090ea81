// Stand-in for the host's net.minecraft.client.renderer.BindGroupLayouts.
package net.minecraft.client.renderer;

public class BindGroupLayouts {
}
