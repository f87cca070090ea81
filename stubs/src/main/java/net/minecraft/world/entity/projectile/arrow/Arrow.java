// Stand-in for the host's net.minecraft.world.entity.projectile.arrow.Arrow.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A plain arrow. */
public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** An arrow at the point, made from the given stack and shot from the given weapon (may be null). */
    public Arrow(Level level, double x, double y, double z, ItemStack pickupItem, ItemStack weapon) {
        this(EntityTypes.ARROW, level);
        setPos(x, y, z);
    }
}
