package com.obbevio.astral.client;

import com.obbevio.astral.FuelCheck;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Client-side fuel helpers: display stacks for fuel ids and queries against the local player,
 * resolved through {@link FuelCheck}.
 */
public final class FuelPen {

    /**
     * Entries are never removed, so an id that resolved to air keeps showing air until restart.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    /** A cached display stack for the item a fuel id stands for. */
    public static ItemStack stack(String id) {
        // Every call with the same id returns the same ItemStack instance, so callers must not
        // modify it.
        return STACKS.computeIfAbsent(id, k -> new ItemStack(item(k)));
    }

    /**
     * Resolved through {@link FuelCheck} first, then as a plain registry id; a malformed id
     * yields air.
     */
    private static Item item(String id) {
        Item fuel = FuelCheck.item(id);
        // Air here means FuelCheck does not know the id, not that the fuel is air.
        if (fuel != Items.AIR) return fuel;
        try {
            // Identifier.parse throws on a malformed id; that exception is caught below.
            return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        } catch (RuntimeException e) {
            return Items.AIR;
        }
    }

    /** The selected language code, or "en_us" if it cannot be read. */
    public static String lang() {
        try {
            return Minecraft.getInstance().getLanguageManager().getSelected();
        } catch (RuntimeException e) {
            return "en_us";
        }
    }

    /** How many of a fuel the local player has; 0 without a player. */
    public static int have(String id) {
        Player p = Minecraft.getInstance().player;
        return p == null ? 0 : FuelCheck.count(p, id);
    }

    /** Whether the local player pays fuel; true without a player. */
    public static boolean pays() {
        Player p = Minecraft.getInstance().player;
        return p == null || FuelCheck.pays(p);
    }

    private FuelPen() {}
}
