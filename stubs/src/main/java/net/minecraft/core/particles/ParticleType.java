// Stand-in for the host's net.minecraft.core.particles.ParticleType.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A kind of particle, named by its id. */
public class ParticleType<T extends ParticleOptions> {
    private final Identifier id;

    public ParticleType(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
