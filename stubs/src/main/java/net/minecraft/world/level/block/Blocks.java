// Stand-in for the host's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.Block.*;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluids;

/**
 * Every block kind the mod names, with its destroy speed (-1: unbreakable) and traits,
 * filed by id and added to its tags.
 */
public class Blocks {
    private static final int R = SOLID | FULL;
    /**
     * Blocks are filed only in this map, unlike the game, where each block is registered in the
     * built-in block registry under its id; nothing here writes to that registry.
     */
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = add(new Block("air", 0f, REPLACEABLE));
    /**
     * Water and lava are plain blocks that carry a fluid, unlike the game, where they are liquid
     * blocks whose fluid flows and spreads.
     */
    public static final Block WATER = add(new Block("water", 100f, REPLACEABLE, Fluids.WATER));
    public static final Block LAVA = add(new Block("lava", 100f, REPLACEABLE, Fluids.LAVA));
    public static final Block BEDROCK = add(new Block("bedrock", -1f, R));
    public static final Block STONE = add(new Block("stone", 1.5f, R), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block GRANITE = add(new Block("granite", 1.5f, R), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block ANDESITE = add(new Block("andesite", 1.5f, R), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block SMOOTH_STONE = add(new Block("smooth_stone", 2f, R));
    public static final RotatedPillarBlock DEEPSLATE = add(new RotatedPillarBlock("deepslate", 3f, R), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block TUFF = add(new Block("tuff", 1.5f, R), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block CALCITE = add(new Block("calcite", 0.75f, R));
    public static final Block COBBLESTONE = add(new Block("cobblestone", 2f, R));
    public static final Block MOSSY_COBBLESTONE = add(new Block("mossy_cobblestone", 2f, R));
    public static final Block COBBLED_DEEPSLATE = add(new Block("cobbled_deepslate", 3.5f, R));
    public static final Block POLISHED_DEEPSLATE = add(new Block("polished_deepslate", 3.5f, R));
    public static final Block DEEPSLATE_TILES = add(new Block("deepslate_tiles", 3.5f, R));
    public static final Block CRACKED_STONE_BRICKS = add(new Block("cracked_stone_bricks", 1.5f, R));
    public static final Block BRICKS = add(new Block("bricks", 2f, R));
    public static final Block DIRT = add(new Block("dirt", 0.5f, R), BlockTags.DIRT);
    public static final Block COARSE_DIRT = add(new Block("coarse_dirt", 0.5f, R), BlockTags.DIRT);
    public static final Block ROOTED_DIRT = add(new Block("rooted_dirt", 0.5f, R), BlockTags.DIRT);
    public static final Block GRASS_BLOCK = add(new Block("grass_block", 0.6f, R), BlockTags.DIRT);
    public static final Block PODZOL = add(new Block("podzol", 0.5f, R), BlockTags.DIRT);
    public static final Block MYCELIUM = add(new Block("mycelium", 0.6f, R), BlockTags.DIRT);
    public static final Block MUD = add(new Block("mud", 0.5f, R), BlockTags.DIRT);
    public static final Block PACKED_MUD = add(new Block("packed_mud", 1f, R));
    public static final Block MOSS_BLOCK = add(new Block("moss_block", 0.1f, R), BlockTags.DIRT);
    public static final Block DIRT_PATH = add(new Block("dirt_path", 0.65f, SOLID));
    public static final Block CLAY = add(new Block("clay", 0.6f, R));
    /**
     * Gravel, like sand, red sand, concrete powder and the anvils, is a plain Block here that
     * never falls, unlike the game, where these blocks fall when left unsupported.
     */
    public static final Block GRAVEL = add(new Block("gravel", 0.6f, R));
    public static final Block SAND = add(new Block("sand", 0.5f, R), BlockTags.SAND);
    public static final Block RED_SAND = add(new Block("red_sand", 0.5f, R), BlockTags.SAND);
    public static final Block SANDSTONE = add(new Block("sandstone", 0.8f, R));
    public static final Block RED_SANDSTONE = add(new Block("red_sandstone", 0.8f, R));
    public static final Block TERRACOTTA = add(new Block("terracotta", 1.25f, R));
    public static final Block OBSIDIAN = add(new Block("obsidian", 50f, R));
    public static final Block CRYING_OBSIDIAN = add(new Block("crying_obsidian", 50f, R));
    public static final RotatedPillarBlock BASALT = add(new RotatedPillarBlock("basalt", 1.25f, R));
    public static final Block SMOOTH_BASALT = add(new Block("smooth_basalt", 1.25f, R));
    public static final Block BLACKSTONE = add(new Block("blackstone", 1.5f, R));
    public static final Block POLISHED_BLACKSTONE = add(new Block("polished_blackstone", 2f, R));
    public static final Block GILDED_BLACKSTONE = add(new Block("gilded_blackstone", 1.5f, R));
    public static final Block MAGMA_BLOCK = add(new Block("magma_block", 0.5f, R));
    public static final Block NETHERRACK = add(new Block("netherrack", 0.4f, R));
    public static final Block SOUL_SAND = add(new Block("soul_sand", 0.5f, R));
    public static final Block SOUL_SOIL = add(new Block("soul_soil", 0.5f, R));
    public static final Block CRIMSON_NYLIUM = add(new Block("crimson_nylium", 0.4f, R));
    public static final Block WARPED_NYLIUM = add(new Block("warped_nylium", 0.4f, R));
    public static final Block NETHER_WART_BLOCK = add(new Block("nether_wart_block", 1f, R));
    public static final Block WARPED_WART_BLOCK = add(new Block("warped_wart_block", 1f, R));
    public static final Block SHROOMLIGHT = add(new Block("shroomlight", 1f, R));
    public static final RotatedPillarBlock CRIMSON_STEM = add(new RotatedPillarBlock("crimson_stem", 2f, R), BlockTags.LOGS);
    public static final RotatedPillarBlock WARPED_STEM = add(new RotatedPillarBlock("warped_stem", 2f, R), BlockTags.LOGS);
    public static final Block END_STONE = add(new Block("end_stone", 3f, R));
    public static final Block END_STONE_BRICKS = add(new Block("end_stone_bricks", 3f, R));
    public static final Block PURPUR_BLOCK = add(new Block("purpur_block", 1.5f, R));
    public static final Block SCULK = add(new Block("sculk", 0.2f, R));
    public static final Block ICE = add(new Block("ice", 0.5f, R), BlockTags.ICE);
    public static final Block PACKED_ICE = add(new Block("packed_ice", 0.5f, R), BlockTags.ICE);
    public static final Block BLUE_ICE = add(new Block("blue_ice", 2.8f, R), BlockTags.ICE);
    public static final Block SNOW_BLOCK = add(new Block("snow_block", 0.2f, R), BlockTags.SNOW);
    public static final Block SNOW = add(new Block("snow", 0.1f, REPLACEABLE), BlockTags.SNOW);
    public static final Block GLASS = add(new Block("glass", 0.3f, R));
    public static final Block TINTED_GLASS = add(new Block("tinted_glass", 0.3f, R));
    public static final Block GLASS_PANE = add(new Block("glass_pane", 0.3f, SOLID));
    public static final Block AMETHYST_BLOCK = add(new Block("amethyst_block", 1.5f, R));
    public static final Block AMETHYST_CLUSTER = add(new Block("amethyst_cluster", 1.5f, SOLID));
    public static final Block PRISMARINE = add(new Block("prismarine", 1.5f, R));
    public static final Block PRISMARINE_BRICKS = add(new Block("prismarine_bricks", 1.5f, R));
    public static final Block DARK_PRISMARINE = add(new Block("dark_prismarine", 1.5f, R));
    public static final Block SEA_LANTERN = add(new Block("sea_lantern", 0.3f, R));
    public static final Block GLOWSTONE = add(new Block("glowstone", 0.3f, R));
    public static final RotatedPillarBlock VERDANT_FROGLIGHT = add(new RotatedPillarBlock("verdant_froglight", 0.3f, R));
    public static final Block SLIME_BLOCK = add(new Block("slime_block", 0f, R));
    public static final Block HONEYCOMB_BLOCK = add(new Block("honeycomb_block", 0.6f, R));
    public static final Block QUARTZ_BLOCK = add(new Block("quartz_block", 0.8f, R));
    public static final RotatedPillarBlock BONE_BLOCK = add(new RotatedPillarBlock("bone_block", 2f, R));
    public static final Block COAL_BLOCK = add(new Block("coal_block", 5f, R));
    public static final Block IRON_BLOCK = add(new Block("iron_block", 5f, R));
    public static final Block GOLD_BLOCK = add(new Block("gold_block", 3f, R));
    public static final Block EMERALD_BLOCK = add(new Block("emerald_block", 5f, R));
    public static final Block LAPIS_BLOCK = add(new Block("lapis_block", 3f, R));
    public static final Block RAW_IRON_BLOCK = add(new Block("raw_iron_block", 5f, R));
    public static final Block RAW_GOLD_BLOCK = add(new Block("raw_gold_block", 5f, R));
    public static final Block RAW_COPPER_BLOCK = add(new Block("raw_copper_block", 5f, R));
    public static final Block IRON_ORE = add(new Block("iron_ore", 3f, R));
    public static final Block GOLD_ORE = add(new Block("gold_ore", 3f, R));
    public static final Block COPPER_ORE = add(new Block("copper_ore", 3f, R));
    public static final Block DEEPSLATE_IRON_ORE = add(new Block("deepslate_iron_ore", 4.5f, R));
    public static final Block DEEPSLATE_GOLD_ORE = add(new Block("deepslate_gold_ore", 4.5f, R));
    public static final Block DEEPSLATE_COPPER_ORE = add(new Block("deepslate_copper_ore", 4.5f, R));
    public static final RotatedPillarBlock OAK_LOG = add(new RotatedPillarBlock("oak_log", 2f, R | BURNS), BlockTags.LOGS);
    public static final RotatedPillarBlock SPRUCE_LOG = add(new RotatedPillarBlock("spruce_log", 2f, R | BURNS), BlockTags.LOGS);
    public static final RotatedPillarBlock DARK_OAK_LOG = add(new RotatedPillarBlock("dark_oak_log", 2f, R | BURNS), BlockTags.LOGS);
    public static final RotatedPillarBlock JUNGLE_LOG = add(new RotatedPillarBlock("jungle_log", 2f, R | BURNS), BlockTags.LOGS);
    public static final Block OAK_PLANKS = add(new Block("oak_planks", 2f, R | BURNS));
    public static final Block SPRUCE_PLANKS = add(new Block("spruce_planks", 2f, R | BURNS));
    public static final Block DARK_OAK_PLANKS = add(new Block("dark_oak_planks", 2f, R | BURNS));
    public static final LeavesBlock OAK_LEAVES = add(new LeavesBlock("oak_leaves", 0.2f, SOLID | BURNS), BlockTags.LEAVES);
    public static final Block OAK_SAPLING = add(new Block("oak_sapling", 0f, BURNS));
    public static final Block BIRCH_SAPLING = add(new Block("birch_sapling", 0f, BURNS));
    public static final Block DANDELION = add(new Block("dandelion", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block POPPY = add(new Block("poppy", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block CORNFLOWER = add(new Block("cornflower", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block ALLIUM = add(new Block("allium", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block AZURE_BLUET = add(new Block("azure_bluet", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block OXEYE_DAISY = add(new Block("oxeye_daisy", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block LILY_OF_THE_VALLEY = add(new Block("lily_of_the_valley", 0f, BURNS), BlockTags.SMALL_FLOWERS);
    public static final Block WITHER_ROSE = add(new Block("wither_rose", 0f, 0), BlockTags.SMALL_FLOWERS);
    public static final Block FERN = add(new Block("fern", 0f, REPLACEABLE | BURNS));
    public static final Block DEAD_BUSH = add(new Block("dead_bush", 0f, REPLACEABLE | BURNS));
    public static final Block MOSS_CARPET = add(new Block("moss_carpet", 0.1f, BURNS));
    public static final Block BROWN_MUSHROOM = add(new Block("brown_mushroom", 0f, 0));
    public static final Block RED_MUSHROOM = add(new Block("red_mushroom", 0f, 0));
    public static final Block RED_MUSHROOM_BLOCK = add(new Block("red_mushroom_block", 0.2f, R));
    public static final Block MUSHROOM_STEM = add(new Block("mushroom_stem", 0.2f, R));
    public static final Block CRIMSON_FUNGUS = add(new Block("crimson_fungus", 0f, 0));
    public static final Block WARPED_FUNGUS = add(new Block("warped_fungus", 0f, 0));
    public static final Block CRIMSON_ROOTS = add(new Block("crimson_roots", 0f, REPLACEABLE));
    public static final Block WARPED_ROOTS = add(new Block("warped_roots", 0f, REPLACEABLE));
    public static final Block NETHER_SPROUTS = add(new Block("nether_sprouts", 0f, REPLACEABLE));
    public static final Block MANGROVE_ROOTS = add(new Block("mangrove_roots", 0.7f, SOLID | BURNS));
    public static final MultifaceBlock GLOW_LICHEN = add(new MultifaceBlock("glow_lichen", 0.2f, REPLACEABLE));
    /**
     * Both fires are bare BaseFireBlock objects here, unlike the game, where fire is a FireBlock
     * that spreads and burns out and soul fire is a SoulFireBlock.
     */
    public static final BaseFireBlock FIRE = add(new BaseFireBlock("fire", 0f, REPLACEABLE), BlockTags.FIRE);
    public static final BaseFireBlock SOUL_FIRE = add(new BaseFireBlock("soul_fire", 0f, REPLACEABLE), BlockTags.FIRE);
    public static final Block END_ROD = add(new Block("end_rod", 0f, 0));
    public static final Block LANTERN = add(new Block("lantern", 3.5f, SOLID));
    public static final RotatedPillarBlock IRON_CHAIN = add(new RotatedPillarBlock("iron_chain", 5f, SOLID));
    public static final Block IRON_BARS = add(new Block("iron_bars", 5f, SOLID));
    public static final Block IRON_DOOR = add(new Block("iron_door", 5f, SOLID));
    public static final Block IRON_TRAPDOOR = add(new Block("iron_trapdoor", 5f, SOLID));
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = add(new Block("heavy_weighted_pressure_plate", 0.5f, 0));
    public static final Block RAIL = add(new Block("rail", 0.7f, 0));
    public static final Block POWERED_RAIL = add(new Block("powered_rail", 0.7f, 0));
    public static final Block DETECTOR_RAIL = add(new Block("detector_rail", 0.7f, 0));
    public static final Block ACTIVATOR_RAIL = add(new Block("activator_rail", 0.7f, 0));
    public static final Block HOPPER = add(new Block("hopper", 3f, SOLID | BLOCK_ENTITY));
    public static final Block CAULDRON = add(new Block("cauldron", 2f, SOLID));
    public static final Block ANVIL = add(new Block("anvil", 5f, SOLID));
    public static final Block CHIPPED_ANVIL = add(new Block("chipped_anvil", 5f, SOLID));
    public static final Block DAMAGED_ANVIL = add(new Block("damaged_anvil", 5f, SOLID));

    public static final ColoredBlocks WOOL = addAll(new ColoredBlocks("wool", 0.8f, R | BURNS));
    public static final ColoredBlocks STAINED_GLASS = addAll(new ColoredBlocks("stained_glass", 0.3f, R));
    public static final ColoredBlocks CONCRETE = addAll(new ColoredBlocks("concrete", 1.8f, R));
    public static final ColoredBlocks CONCRETE_POWDER = addAll(new ColoredBlocks("concrete_powder", 0.5f, R));
    public static final ColoredBlocks DYED_TERRACOTTA = addAll(new ColoredBlocks("terracotta", 1.25f, R));

    @SafeVarargs
    private static <B extends Block> B add(B block, TagKey<Block>... tags) {
        BY_ID.put(block.getId(), block);
        // Tag membership is written here as each block is made, unlike the game, where block tags
        // are filled from data pack tag files when data loads, so a tag here holds only blocks
        // filed in this class.
        for (TagKey<Block> t : tags) t.add(block);
        return block;
    }

    private static ColoredBlocks addAll(ColoredBlocks family) {
        for (Block b : family.all().values()) add(b);
        return family;
    }

    /** Every block, in the order made. */
    public static Iterable<Block> all() {
        // The game's Blocks class has no such method; code there walks the block registry instead.
        return BY_ID.values();
    }
}
