// Stand-in for the host's net.minecraft.core.particles.PowerParticleOption.
package net.minecraft.core.particles;

public class PowerParticleOption {
}
