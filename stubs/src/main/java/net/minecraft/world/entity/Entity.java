// Stand-in for the host's net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Something in the world with a position, a motion, a box made from its kind's width and height,
 * fire and frost counters. Each tick it falls unless weightless, moves by its motion and lands on
 * solid blocks.
 */
public class Entity {
    /** Why an entity left the world. */
    public enum RemovalReason {
        KILLED, DISCARDED
    }

    private static int nextId = 1;

    private final EntityType<?> type;
    protected Level level;
    private final int id = nextId++;
    private final UUID uuid = new UUID(0x5eedL, id);
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private AABB box;
    private float xRot;
    private float yRot;
    private float yHeadRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private int ticksFrozen;
    private Component customName;
    private Entity vehicle;
    public double fallDistance;
    /** Ticks this entity has lived. */
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    // ── position and body ─────────────────────────────────────────────

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** Moves the feet to the point; the box follows. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double w = getBbWidth() / 2.0;
        this.box = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and turns it: yaw, then pitch. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        this.yHeadRot = yRot;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public AABB getBoundingBox() {
        return box;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    /** Height of the eyes above the feet. */
    public float getEyeHeight() {
        return getBbHeight() * 0.9f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /**
     * Unit vector of the facing: yaw 0 looks along +Z, yaw 90 along -X; positive pitch looks
     * down.
     */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * The first solid block along the look from the eyes within {@code range}, walked in steps of
     * 1/20 block; a miss at the end of the range otherwise.
     */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        Vec3 look = getLookAngle();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (double d = 0; d <= range; d += 0.05) {
            double px = eye.x + look.x * d;
            double py = eye.y + look.y * d;
            double pz = eye.z + look.z * d;
            p.set((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
            var state = level.getBlockState(p);
            if (state.isSolid() || (fluids && !state.getFluidState().isEmpty())) {
                return new HitResult(HitResult.Type.BLOCK, new Vec3(px, py, pz));
            }
        }
        return new HitResult(HitResult.Type.MISS, eye.add(look.scale(range)));
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 p) {
        return distanceToSqr(p.x, p.y, p.z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    // ── motion ────────────────────────────────────────────────────────

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 v) {
        this.deltaMovement = v;
    }

    public void setDeltaMovement(double vx, double vy, double vz) {
        setDeltaMovement(new Vec3(vx, vy, vz));
    }

    /** Adds to the motion. */
    public void push(double vx, double vy, double vz) {
        setDeltaMovement(deltaMovement.add(vx, vy, vz));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /** Pull per tick while not weightless. */
    protected double getGravity() {
        return 0.04;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean startRiding(Entity vehicle) {
        this.vehicle = vehicle;
        return true;
    }

    // ── life ──────────────────────────────────────────────────────────

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    /** Takes a hit; plain entities take none and answer false. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean isSpectator() {
        return false;
    }

    // ── fire and frost ────────────────────────────────────────────────

    /** Sets the entity burning for at least this many seconds. */
    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        ticksFrozen = ticks;
    }

    /** Frost ticks at which the entity counts as frozen through. */
    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    // ── ticking ───────────────────────────────────────────────────────

    /**
     * One tick: fall unless weightless, move by the motion, stop on the first solid block below,
     * slow down by air drag (and ground friction), burn and thaw by one tick. Entities that fall
     * far below the world are discarded.
     */
    public void tick() {
        tickCount++;
        Vec3 v = deltaMovement;
        if (!noGravity) {
            v = v.add(0, -getGravity(), 0);
        }
        double nx = x + v.x;
        double ny = y + v.y;
        double nz = z + v.z;
        onGround = false;
        if (v.y <= 0) {
            // Each block whose top the feet pass on the way down is tested, highest first.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            int bx = (int) Math.floor(nx);
            int bz = (int) Math.floor(nz);
            for (int by = (int) Math.floor(y) - 1; by + 1 >= ny; by--) {
                if (level.getBlockState(p.set(bx, by, bz)).isSolid()) {
                    ny = by + 1;
                    onGround = true;
                    break;
                }
            }
        }
        if (ny < y) {
            fallDistance += y - ny;
        }
        setPos(nx, ny, nz);
        if (onGround) {
            landed();
            fallDistance = 0;
            v = new Vec3(v.x * 0.6, 0, v.z * 0.6);
        }
        deltaMovement = v.scale(0.98);
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (ticksFrozen > 0 && !isFullyFrozen()) {
            ticksFrozen--;
        }
        if (y < level.getMinY() - 64) {
            discard();
        }
    }

    @Override
    public String toString() {
        return type + "#" + id + " at (" + Math.round(x * 10) / 10.0 + ", " + Math.round(y * 10) / 10.0 + ", "
                + Math.round(z * 10) / 10.0 + ")";
    }

    /** Called on the tick the entity comes to rest on a block. */
    protected void landed() {
    }
}
