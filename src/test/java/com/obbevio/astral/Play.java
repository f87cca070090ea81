package com.obbevio.astral;

import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a player does in the tests: hold a remote, carry fuel, look somewhere, read the messages. */
public final class Play {
    private Play() {
    }

    /** The local player's server side. */
    public static ServerPlayer player() {
        return Connection.player();
    }

    /** Puts a Stellar Remote in the main hand, set to the weapon index (or left empty for -1). */
    public static ItemStack holdRemote(Player p, int weapon) {
        ItemStack stack = new ItemStack(AstralOrdnance.STELLAR_REMOTE);
        if (weapon >= 0) RemoteItem.select(stack, weapon);
        p.getInventory().setItem(p.getInventory().selected, stack);
        return stack;
    }

    public static ItemStack holdRemote(Player p, WeaponType weapon) {
        return holdRemote(p, weapon.ordinal());
    }

    public static void give(Player p, Item item, int count) {
        p.getInventory().add(new ItemStack(item, count));
    }

    /** Looks straight down at the ground at the feet. */
    public static void lookDown(Player p) {
        p.setXRot(90);
    }

    /** Looks level along +Z, at nothing on a flat world. */
    public static void lookAhead(Player p) {
        p.setXRot(0);
        p.setYRot(0);
    }

    /** The last message above the hotbar, or "" when none was shown. */
    public static String overlay(Player p) {
        List<Component> m = p.overlayMessages;
        return m.isEmpty() ? "" : m.get(m.size() - 1).getString();
    }
}
