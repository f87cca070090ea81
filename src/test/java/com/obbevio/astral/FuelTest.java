/*
 * Tests Fuel's tier and bill arithmetic and the fuel-mode rules for who pays. It also checks how
 * FuelCheck counts and takes items from a player's inventory, and how FuelPen shows the bill on
 * the weapon screen. Bills are lists of Fuel.Cost item and count pairs, flattened to text by bill
 * for comparison. Tests change AstralConfig.INSTANCE, and reset puts back fresh defaults in memory
 * only, without saving.
 */
package com.obbevio.astral;

import static org.junit.jupiter.api.Assertions.*;

import com.obbevio.astral.client.FuelPen;
import com.obbevio.astral.client.WeaponScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fuel tiers, the bill and its scaling, who pays, shortfall and taking, and what the menu shows. */
class FuelTest {

    @BeforeAll
    static void boot() {
        assertNotNull(TestHost.CONFIG, "the mod is started");
    }

    @AfterEach
    void reset() {
        AstralConfig.INSTANCE = new AstralConfig();
    }

    /**
     * Formats a bill as space-separated item=count pairs, and an empty bill gives an empty string.
     */
    private static String bill(List<Fuel.Cost> costs) {
        StringBuilder b = new StringBuilder();
        for (Fuel.Cost c : costs) b.append(c.item).append('=').append(c.count).append(' ');
        return b.toString().trim();
    }

    @Test
    void tierFollowsCooldownBandsWithTopAndOrdnanceOverrides() {
        assertEquals(1, Fuel.tier(WeaponType.STARFALL));       // 1200
        assertEquals(2, Fuel.tier(WeaponType.BLACK_MOON));     // 1800
        assertEquals(3, Fuel.tier(WeaponType.SUPERNOVA));      // 2400
        assertEquals(4, Fuel.tier(WeaponType.MUSHROOM_CLOUD)); // 3000
        // Galaxy takes the top tier through an override rather than its cooldown band.
        assertEquals(5, Fuel.tier(WeaponType.GALAXY));
        assertEquals(1, Fuel.tier(WeaponType.DREADNOUGHT), "ordnance is one tier lower");
        assertEquals(1, Fuel.tier(WeaponType.CARPET_BOMBING), "but never below 1");
    }

    @Test
    void billScalesWithSizeInstantKillAndFuelScale() {
        // The base tier 1 bill. Size 4 doubles it, and instant-kill damage raises it by half to 6
        // and 3. Turning instant kill off returns it to the base.
        assertEquals("redstone=4 gunpowder=2", bill(Fuel.cost(WeaponType.STARFALL)));
        AstralConfig.INSTANCE.tuneOf(WeaponType.STARFALL).size = 4;
        assertEquals("redstone=8 gunpowder=4", bill(Fuel.cost(WeaponType.STARFALL)));
        AstralConfig.INSTANCE.tuneOf(WeaponType.STARFALL).size = 1;
        AstralConfig.INSTANCE.tuneOf(WeaponType.STARFALL).damage = Tuning.KILL;
        assertEquals("redstone=6 gunpowder=3", bill(Fuel.cost(WeaponType.STARFALL)));
        AstralConfig.INSTANCE.allowInstantKill = false;
        assertEquals("redstone=4 gunpowder=2", bill(Fuel.cost(WeaponType.STARFALL)));
        // A NaN fuelScale reads as 1.0.
        AstralConfig.INSTANCE.fuelScale = Double.NaN;
        assertEquals(1.0, Fuel.scale());

        // cost(tier, scale) at tier 5 and scale 10 is checked here. At scale 0.01 each count
        // rounds up to at least 1, and scale 0 gives an empty bill.
        assertEquals("nether_star=10 diamond=64 echo_shard=40 ender_eye=40", bill(Fuel.cost(5, 10)));
        assertEquals("redstone=1 gunpowder=1", bill(Fuel.cost(1, 0.01)));
        assertTrue(Fuel.cost(1, 0).isEmpty());
        // Tiers below 1 and above 5 use the base bill of the nearest end.
        assertEquals(bill(Fuel.base(1)), bill(Fuel.base(0)));
        assertEquals(bill(Fuel.base(5)), bill(Fuel.base(99)));
    }

    @Test
    void fuelModeDecidesWhoPays() {
        // pays(creative, spectator): in the default survival mode, only a player who is neither
        // pays.
        assertTrue(Fuel.pays(false, false));
        assertFalse(Fuel.pays(true, false), "creative is free in survival mode");
        assertFalse(Fuel.pays(false, true), "so is spectator");
        // The mode is matched after trimming and ignoring case, and an unknown mode reads as
        // survival.
        AstralConfig.INSTANCE.fuelMode = " ALWAYS ";
        assertTrue(Fuel.pays(true, false));
        AstralConfig.INSTANCE.fuelMode = "off";
        assertFalse(Fuel.pays(false, false));
        AstralConfig.INSTANCE.fuelMode = "sometimes";
        assertEquals("survival", Fuel.mode());
        AstralConfig.INSTANCE.fuelMode = "always";
        AstralConfig.INSTANCE.fuelScale = 0;
        assertFalse(Fuel.pays(false, false), "a zero scale bills nothing");
    }

    @Test
    void shortfallAndTakingSpanSplitStacks() {
        TestHost.world();
        ServerPlayer p = Play.player();
        // The stacks land in slots 0, 1 and 2, so the five redstone must come from two separate
        // stacks.
        Play.give(p, Items.REDSTONE, 3);
        Play.give(p, Items.DIAMOND, 1);
        Play.give(p, Items.REDSTONE, 3);
        List<Fuel.Cost> bill = List.of(new Fuel.Cost("redstone", 5), new Fuel.Cost("gunpowder", 2));

        List<Fuel.Cost> missing = FuelCheck.missing(p, bill);
        assertEquals("gunpowder=2", bill(missing));
        // list renders a shortfall as the count followed by the item's translation key.
        assertEquals("2 item.minecraft.gunpowder", FuelCheck.list(missing).getString());
        assertEquals("", bill(FuelCheck.missing(p, List.of(new Fuel.Cost("redstone", 6)))));

        // Taking 5 empties the three in slot 0 and leaves one of the three in slot 2.
        FuelCheck.take(p, List.of(new Fuel.Cost("redstone", 5)));
        Inventory inv = p.getInventory();
        assertTrue(inv.getItem(0).isEmpty(), "the first stack goes first");
        assertEquals(1, inv.getItem(2).getCount());
        assertEquals(1, inv.getItem(1).getCount(), "other items stay");
        assertEquals(0, FuelCheck.count(p, "no_such_fuel"));
    }

    @Test
    void menuShowsTheBillForAPayingPlayerAndFreeOtherwise() {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = Play.player();
        Play.give(p, Items.REDSTONE, 2);
        // From the client side, FuelPen sees the two redstone given to the player.
        assertEquals(2, FuelPen.have("redstone"));
        assertTrue(FuelPen.pays());
        assertSame(Items.REDSTONE, FuelPen.stack("redstone").getItem());

        mc.setScreen(new WeaponScreen(WeaponType.STARFALL.ordinal()));
        // A paying survival player sees two fuel item icons and no Free label.
        GuiGraphicsExtractor paying = draw(mc);
        assertEquals(2, paying.items(), "redstone and gunpowder");
        assertFalse(paying.texts().contains("Free"));

        // In creative the screen draws no items and shows Free instead.
        p.setGameMode(GameType.CREATIVE);
        assertFalse(FuelPen.pays());
        mc.setScreen(new WeaponScreen(WeaponType.STARFALL.ordinal()));
        GuiGraphicsExtractor free = draw(mc);
        assertEquals(0, free.items());
        assertTrue(free.texts().contains("Free"));

        // With no player after disconnecting, counts read 0 and the bill is shown.
        mc.disconnect();
        assertEquals(0, FuelPen.have("redstone"));
        assertTrue(FuelPen.pays(), "without a player the menu shows the bill");
    }

    /** Lets the menu's intro play out, then returns the last frame's painting. */
    private static GuiGraphicsExtractor draw(Minecraft mc) {
        // Eight frames at partial tick 1 let the intro finish, then the ninth frame's painting is
        // returned.
        for (int i = 0; i < 8; i++) mc.render(1f, 0, 0);
        return mc.render(1f, 0, 0).gui();
    }
}
