// Stand-in for the host's net.minecraft.world.entity.projectile.arrow.AbstractArrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A flying arrow: it hurts the first living entity other than its owner that its flight passes
 * through by its base damage and is gone; on the ground it stops, and is gone after
 * {@link #GROUND_LIFE} ticks there.
 */
public class AbstractArrow extends Entity {
    /** Whether players may pick the arrow up. */
    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }

    static final int GROUND_LIFE = 1200;

    public Pickup pickup = Pickup.ALLOWED;
    private double baseDamage = 2.0;
    private Entity owner;
    private int groundTicks;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setBaseDamage(double damage) {
        this.baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    @Override
    public void tick() {
        if (onGround()) {
            if (++groundTicks >= GROUND_LIFE) {
                discard();
            }
            return;
        }
        Vec3 from = position();
        super.tick();
        if (level instanceof ServerLevel server) {
            AABB path = new AABB(from, position()).inflate(getBbWidth() / 2.0);
            for (Entity e : server.getEntities(this, path, e -> e instanceof LivingEntity && e.isAlive() && e != owner)) {
                e.hurtServer(server, server.damageSources().arrow(this, owner), (float) baseDamage);
                discard();
                return;
            }
        }
    }
}
