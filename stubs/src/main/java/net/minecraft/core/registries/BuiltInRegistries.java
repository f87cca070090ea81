// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The registries as maps. Items and sounds register themselves; blocks are read from {@link Blocks}. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Identifier AIR = Identifier.withDefaultNamespace("air");

    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, AIR, Items::bootstrap);
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, AIR, BuiltInRegistries::blocks);
    public static final Registry<SoundEvent> SOUND_EVENT =
            new Registry<>(Registries.SOUND_EVENT, null, SoundEvents::bootstrap);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB =
            new Registry<>(Registries.CREATIVE_MODE_TAB, null, null);

    /** Every block of Blocks goes in under its id, e.g. minecraft:oak_leaves. */
    private static void blocks() {
        for (Block block : Blocks.all()) {
            if (BLOCK.getKey(block) == null) Registry.register(BLOCK, Identifier.parse(block.getId()), block);
        }
    }
}
