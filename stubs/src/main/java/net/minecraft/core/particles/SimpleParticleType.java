// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A particle type without settings, usable as its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(Identifier id) {
        super(id);
    }
}
