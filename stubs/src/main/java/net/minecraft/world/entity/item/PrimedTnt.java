// Stand-in for the host's net.minecraft.world.entity.item.PrimedTnt.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lit TNT: its fuse burns down one per tick. When it is out the TNT blows up: the blocks within
 * {@link #BLAST} blocks (bedrock aside) turn to air, and living entities within {@link #REACH}
 * take up to {@link #DAMAGE}, less with distance, and are thrown away from it.
 */
public class PrimedTnt extends Entity {
    static final int BLAST = 3;
    static final double REACH = 6.0;
    static final float DAMAGE = 12f;

    private int fuse = 80;
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityTypes.TNT, level);
        setPos(x, y, z);
        this.owner = owner;
    }

    public int getFuse() {
        return fuse;
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    @Override
    public void tick() {
        super.tick();
        if (--fuse <= 0 && !isRemoved()) {
            discard();
            if (level instanceof ServerLevel server) {
                explode(server);
            }
        }
    }

    /**
     * Minecraft blows TNT up through the level's explosion with power 4, sparing blocks by blast
     * resistance; this stub clears a sphere of radius 3 of every block but bedrock, with damage
     * falling off by distance alone.
     */
    private void explode(ServerLevel server) {
        BlockPos c = blockPosition();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int dx = -BLAST; dx <= BLAST; dx++) {
            for (int dy = -BLAST; dy <= BLAST; dy++) {
                for (int dz = -BLAST; dz <= BLAST; dz++) {
                    if (dx * dx + dy * dy + dz * dz > BLAST * BLAST) {
                        continue;
                    }
                    BlockState s = server.getBlockState(p.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz));
                    if (!s.isAir() && s.getBlock() != Blocks.BEDROCK) {
                        server.setBlock(p, air, 3);
                    }
                }
            }
        }
        Vec3 at = position();
        for (Entity e : server.getEntities(this, new AABB(at, at).inflate(REACH), e -> e instanceof LivingEntity)) {
            Vec3 away = e.position().subtract(at);
            double d = away.length();
            if (d > REACH) {
                continue;
            }
            double f = 1.0 - d / REACH;
            e.hurtServer(server, server.damageSources().explosion(this, owner), (float) (DAMAGE * f));
            if (d > 0.01) {
                Vec3 push = away.scale(f / d);
                e.push(push.x, push.y + 0.3 * f, push.z);
            }
        }
    }
}
