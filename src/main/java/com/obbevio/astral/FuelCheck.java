/*
 * Turns the fuel bills priced by Fuel into actions on a player's inventory: it maps bill item ids
 * to game items, decides whether a player pays, counts held items, lists shortfalls, removes items
 * and renders a bill as chat text. A dispatch builds a bill with bill and checks it with missing.
 * Only after that should it call take, because take removes up to each count from whatever
 * matching stacks exist without checking the total first.
 */
package com.obbevio.astral;

import java.util.ArrayList;
import java.util.List;

public final class FuelCheck {

    private FuelCheck() {}

    /**
     * Ids outside this switch map to AIR. Air stacks count as empty, so count skips them and
     * returns 0, and missing then reports the full amount for such an id.
     */
    public static net.minecraft.world.item.Item item(String id) {
        return switch (id) {
            case "redstone" -> net.minecraft.world.item.Items.REDSTONE;
            case "gunpowder" -> net.minecraft.world.item.Items.GUNPOWDER;
            case "glowstone_dust" -> net.minecraft.world.item.Items.GLOWSTONE_DUST;
            case "ender_pearl" -> net.minecraft.world.item.Items.ENDER_PEARL;
            case "blaze_powder" -> net.minecraft.world.item.Items.BLAZE_POWDER;
            case "amethyst_shard" -> net.minecraft.world.item.Items.AMETHYST_SHARD;
            case "diamond" -> net.minecraft.world.item.Items.DIAMOND;
            case "ender_eye" -> net.minecraft.world.item.Items.ENDER_EYE;
            case "echo_shard" -> net.minecraft.world.item.Items.ECHO_SHARD;
            case "netherite_scrap" -> net.minecraft.world.item.Items.NETHERITE_SCRAP;
            case "nether_star" -> net.minecraft.world.item.Items.NETHER_STAR;
            default -> net.minecraft.world.item.Items.AIR;
        };
    }

    /**
     * instabuild is the creative-mode ability flag. Fuel.pays only exempts creative and spectator
     * players in survival mode; in always mode they pay too.
     */
    public static boolean pays(net.minecraft.world.entity.player.Player player) {
        return Fuel.pays(player.getAbilities().instabuild, player.isSpectator());
    }

    /** What one dispatch would charge this player. Empty when the player pays no fuel. */
    public static List<Fuel.Cost> bill(net.minecraft.world.entity.player.Player player, WeaponType type) {
        // A fresh mutable list, so callers may add to or clear the result the same way they would
        // a list from Fuel.cost.
        return pays(player) ? Fuel.cost(type) : new ArrayList<>();
    }
    public static List<Fuel.Cost> bill(net.minecraft.world.entity.player.Player player, CustomWeapons.Def def) {
        return pays(player) ? Fuel.cost(def) : new ArrayList<>();
    }

    public static int count(net.minecraft.world.entity.player.Player player, String itemId) {
        net.minecraft.world.item.Item item = item(itemId);
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        int n = 0;
        // Sums across every slot the inventory reports, so fuel split over several stacks is
        // counted together.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** The bill items the player is short of, with the shortfall; empty when the shot can fire. */
    public static List<Fuel.Cost> missing(net.minecraft.world.entity.player.Player player, List<Fuel.Cost> bill) {
        List<Fuel.Cost> short_ = new ArrayList<>();
        for (Fuel.Cost c : bill) {
            int have = count(player, c.item);
            // Records only the shortfall; for example, a bill of 8 diamond with 3 held yields a
            // Cost of diamond 5.
            if (have < c.count) short_.add(new Fuel.Cost(c.item, c.count - have));
        }
        return short_;
    }

    public static void take(net.minecraft.world.entity.player.Player player, List<Fuel.Cost> bill) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (Fuel.Cost c : bill) {
            net.minecraft.world.item.Item item = item(c.item);
            int left = c.count;
            // Drains matching stacks in slot order until the count is met; needing 5 with stacks
            // of 3 then 4 shrinks the first by 3 and the second by 2.
            for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
                net.minecraft.world.item.ItemStack s = inv.getItem(i);
                if (s.isEmpty() || !s.is(item)) continue;
                int t = Math.min(left, s.getCount());
                s.shrink(t);
                left -= t;
            }
        }
        // The stacks were shrunk in place, so the inventory is marked changed once after all items
        // are taken.
        inv.setChanged();
    }

    public static net.minecraft.network.chat.Component list(List<Fuel.Cost> bill) {
        // Produces text like "4 <redstone>, 2 <gunpowder>", where each name is the translation key
        // item.minecraft.<id>, resolved in the viewer's language.
        net.minecraft.network.chat.MutableComponent out = net.minecraft.network.chat.Component.literal("");
        for (int i = 0; i < bill.size(); i++) {
            Fuel.Cost c = bill.get(i);
            if (i > 0) out.append(net.minecraft.network.chat.Component.literal(", "));
            out.append(net.minecraft.network.chat.Component.literal(c.count + " "))
                    .append(net.minecraft.network.chat.Component.translatable(
                            "item.minecraft." + c.item));
        }
        return out;
    }
}
