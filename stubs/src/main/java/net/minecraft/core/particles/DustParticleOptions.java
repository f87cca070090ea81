// Stand-in for the host's net.minecraft.core.particles.DustParticleOptions.
package net.minecraft.core.particles;

/** Coloured dust: an 0xRRGGBB colour and a size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
