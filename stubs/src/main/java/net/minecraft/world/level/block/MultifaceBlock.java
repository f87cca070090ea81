// Stand-in for the host's net.minecraft.world.level.block.MultifaceBlock.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A thin growth (lichen) that can cover any of a cell's six faces; one flag per face. */
public class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) FACES.put(d, BooleanProperty.create(d.name().toLowerCase()));
    }

    public MultifaceBlock(String id, float destroySpeed, int flags) {
        super(id, destroySpeed, flags);
        for (BooleanProperty p : FACES.values()) property(p, false);
    }

    public static BooleanProperty getFaceProperty(Direction d) {
        return FACES.get(d);
    }
}
