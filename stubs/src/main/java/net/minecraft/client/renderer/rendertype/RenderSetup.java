// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderSetup.
package net.minecraft.client.renderer.rendertype;

public class RenderSetup {
}
