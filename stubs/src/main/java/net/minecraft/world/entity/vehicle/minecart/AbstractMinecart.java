// Stand-in for the host's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A minecart. */
public class AbstractMinecart extends Entity {
    /**
     * Minecraft's AbstractMinecart is abstract; this stub can be built directly.
     */
    public AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
        super(type, level);
    }
}
