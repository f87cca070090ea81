// Stand-in for the host's net.minecraft.world.level.block.RotatedPillarBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A block (log, pillar) that lies along an axis; upright by default. */
public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);

    public RotatedPillarBlock(String id, float destroySpeed, int flags) {
        super(id, destroySpeed, flags);
        property(AXIS, Direction.Axis.Y);
    }
}
