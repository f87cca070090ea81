// Stand-in for the host's net.minecraft.world.entity.decoration.HangingEntity.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Something hung on a wall, such as a painting; it does not fall. */
public class HangingEntity extends Entity {
    public HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }
}
