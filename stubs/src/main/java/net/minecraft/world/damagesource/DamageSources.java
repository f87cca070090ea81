// Stand-in for the host's net.minecraft.world.damagesource.DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** Makes the damage sources of a level. */
public class DamageSources {
    private final DamageSource inFire = new DamageSource("inFire", true, null);
    private final DamageSource hotFloor = new DamageSource("hotFloor", true, null);
    private final DamageSource freeze = new DamageSource("freeze", false, null);
    private final DamageSource magic = new DamageSource("magic", false, null);
    private final DamageSource wither = new DamageSource("wither", false, null);
    private final DamageSource drown = new DamageSource("drown", false, null);
    private final DamageSource onFire = new DamageSource("onFire", true, null);

    public DamageSource inFire() {
        return inFire;
    }

    public DamageSource onFire() {
        return onFire;
    }

    public DamageSource hotFloor() {
        return hotFloor;
    }

    public DamageSource freeze() {
        return freeze;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource wither() {
        return wither;
    }

    public DamageSource drown() {
        return drown;
    }

    /** An explosion, credited to the causing entity; the direct one is not kept. */
    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource("explosion", false, causing);
    }

    /** Hit by a falling block. */
    public DamageSource fallingBlock(Entity block) {
        return new DamageSource("fallingBlock", false, null);
    }

    /** Hit by an arrow, credited to its owner. */
    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", false, owner);
    }
}
