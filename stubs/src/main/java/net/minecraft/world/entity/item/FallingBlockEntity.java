// Stand-in for the host's net.minecraft.world.entity.item.FallingBlockEntity.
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

/**
 * A block on its way down. It lands on the first solid block below and is set there if the spot
 * is free; otherwise it is lost, dropping its item unless {@link #dropItem} is off. Set to hurt,
 * it hurts the living entities it lands in by the distance it fell.
 */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public boolean dropItem = true;
    /** Times the block was lost where it landed with dropItem on. */
    public int drops;
    private float damagePerBlock;
    private int maxDamage;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block at pos out of the level and adds it as a falling entity at its place. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    /** Makes the block hurt what it lands on: so much per block fallen, at most max. */
    public void setHurtsEntities(float perBlock, int max) {
        this.damagePerBlock = perBlock;
        this.maxDamage = max;
    }

    @Override
    protected void landed() {
        float damage = Math.min(maxDamage, (float) fallDistance * damagePerBlock);
        if (damage > 0 && level instanceof ServerLevel server) {
            for (Entity e : server.getEntities(this, getBoundingBox(), e -> e instanceof LivingEntity)) {
                e.hurtServer(server, server.damageSources().fallingBlock(this), damage);
            }
        }
        BlockPos at = blockPosition();
        if (level.getBlockState(at).isAir()) {
            level.setBlock(at, blockState, 3);
        } else if (dropItem) {
            drops++;
        }
        discard();
    }
}
