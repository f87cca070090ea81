// Stand-in for the host's net.minecraft.core.particles.PowerParticleOption.
package net.minecraft.core.particles;

/** Particles with a strength. */
public record PowerParticleOption(ParticleType<PowerParticleOption> type, float power) implements ParticleOptions {
    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) {
        return new PowerParticleOption(type, power);
    }
}
