// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** One body part of the ender dragon. */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;

    public EnderDragonPart(EntityType<?> type, EnderDragon parent) {
        super(type, parent.level());
        this.parentMob = parent;
    }
}
