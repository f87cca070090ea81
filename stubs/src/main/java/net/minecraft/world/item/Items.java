// Stand-in for the host's net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The host's items, each registered under its field name in lower case, e.g. minecraft:diamond. */
public final class Items {
    private Items() {}

    public static final Item AIR = register("air");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item ARROW = register("arrow");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots");
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate");
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet");
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings");
    public static final Item DIAMOND = register("diamond");
    public static final Item ECHO_SHARD = register("echo_shard");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item ENDER_PEARL = register("ender_pearl");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item IRON_AXE = register("iron_axe");
    public static final Item IRON_BOOTS = register("iron_boots");
    public static final Item IRON_CHESTPLATE = register("iron_chestplate");
    public static final Item IRON_HELMET = register("iron_helmet");
    public static final Item IRON_LEGGINGS = register("iron_leggings");
    public static final Item IRON_SWORD = register("iron_sword");
    public static final Item NETHERITE_BOOTS = register("netherite_boots");
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate");
    public static final Item NETHERITE_HELMET = register("netherite_helmet");
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings");
    public static final Item NETHERITE_SCRAP = register("netherite_scrap");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item REDSTONE = register("redstone");
    public static final Item SHIELD = register("shield");

    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        // Every item here is a plain Item with default properties, unlike the game, where armour,
        // tools, the shield, arrows and ender pearls have their own item classes and settings such
        // as durability, stack limits, rarity or fire resistance.
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }

    /** Loads the class, which registers every item above. */
    public static void bootstrap() {
    }
}
