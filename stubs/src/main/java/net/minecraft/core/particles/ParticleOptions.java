// Stand-in for the host's net.minecraft.core.particles.ParticleOptions.
package net.minecraft.core.particles;

/** What a spawned particle looks like: its type and any settings. */
public interface ParticleOptions {
}
