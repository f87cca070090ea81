// Stand-in for the host's net.minecraft.world.level.block.LeavesBlock.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Leaves; PERSISTENT marks leaves that stay without a log nearby. */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BooleanProperty.create("persistent");

    public LeavesBlock(String id, float destroySpeed, int flags) {
        super(id, destroySpeed, flags);
        property(PERSISTENT, false);
    }
}
