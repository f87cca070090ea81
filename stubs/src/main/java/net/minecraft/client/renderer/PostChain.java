// Stand-in for the host's net.minecraft.client.renderer.PostChain.
package net.minecraft.client.renderer;

public class PostChain {
}
