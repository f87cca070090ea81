// Stand-in for the host's net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;

/** What a look ray met: nothing, a block or an entity, and where. */
public class HitResult {
    public enum Type {
        MISS, BLOCK, ENTITY
    }

    private final Type type;
    private final Vec3 location;

    public HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type getType() {
        return type;
    }

    public Vec3 getLocation() {
        return location;
    }
}
