// Stand-in for the host's net.minecraft.world.entity.TamableAnimal.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An animal a player can tame; it then remembers its owner. */
public class TamableAnimal extends Mob {
    private UUID owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return owner != null;
    }

    public void tame(Player player) {
        owner = player.getUUID();
    }
}
