// Stand-in for the host's net.minecraft.network.codec.StreamCodec.
package net.minecraft.network.codec;

public class StreamCodec {
}
