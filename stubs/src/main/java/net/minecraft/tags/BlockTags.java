// Stand-in for the host's net.minecraft.tags.BlockTags.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/** Block groups; Blocks fills them as it makes each block. */
public class BlockTags {
    /**
     * Minecraft loads tag members from data packs; this stub has them added in code.
     */
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> ICE = create("ice");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> FIRE = create("fire");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<Block> SMALL_FLOWERS = create("small_flowers");

    private static TagKey<Block> create(String name) {
        return new TagKey<>("minecraft:" + name);
    }
}
