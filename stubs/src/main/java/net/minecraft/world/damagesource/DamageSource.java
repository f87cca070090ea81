// Stand-in for the host's net.minecraft.world.damagesource.DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** What dealt a hit: a kind name, whether it burns, and the entity credited with it, if any. */
public class DamageSource {
    private final String kind;
    private final boolean fire;
    private final Entity causing;

    public DamageSource(String kind, boolean fire, Entity causing) {
        this.kind = kind;
        this.fire = fire;
        this.causing = causing;
    }

    @Override
    public String toString() {
        return kind;
    }

    /** Burning damage, which fire resistance keeps off. */
    public boolean isFire() {
        return fire;
    }

    /** The entity credited with the hit. */
    public Entity getEntity() {
        return causing;
    }
}
