/*
 * Tests the remote by calling its use method directly and reading what follows: the result,
 * whether a client effect started, fuel left, the cooldown, the last overlay message and the
 * advancement. Each test first opens a fresh world through TestHost.world, so effects, inventory
 * and cooldowns from the previous test are gone. Play supplies the player, the held remote, fuel
 * and the aim, and FuelCheck counts fuel by name. Later tests cover the menu on sneak-use, the
 * name and tooltip, and how bad stored selections and ordinals are read.
 */
package com.obbevio.astral;

import static org.junit.jupiter.api.Assertions.*;

import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.WeaponScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** Firing the remote, its refusals, the menu on sneak-use, and the item's name and tooltip. */
class RemoteItemTest {

    /**
     * Runs the item's use with the server's overworld as the level, so the server-side branch
     * decides the result; the player's main hand must already hold the remote.
     */
    private static InteractionResult useOnServer(MinecraftServer server, ServerPlayer p, ItemStack remote) {
        return remote.getItem().use(server.overworld(), p, InteractionHand.MAIN_HAND);
    }

    @Test
    void firesAtTargetInRange() {
        // With 5 redstone and 2 gunpowder the checks below leave 1 and 0, so a Starfall shot takes
        // 4 redstone and 2 gunpowder; the refusal tests rely on the same bill.
        MinecraftServer server = TestHost.world();
        ServerPlayer p = Play.player();
        ItemStack remote = Play.holdRemote(p, WeaponType.STARFALL);
        Play.give(p, Items.REDSTONE, 5);
        Play.give(p, Items.GUNPOWDER, 2);
        // Straight down hits the ground at the feet, which is inside range.
        Play.lookDown(p);

        assertEquals(InteractionResult.CONSUME, useOnServer(server, p, remote));
        // No client tick runs between the use and this check, so the effect must already be active
        // when use returns.
        assertTrue(FxManager.anyActive(), "the strike reached the client");
        assertEquals(1, FuelCheck.count(p, "redstone"));
        assertEquals(0, FuelCheck.count(p, "gunpowder"));
        assertTrue(p.getCooldowns().isOnCooldown(remote));
        assertEquals("Starfall is on its way", Play.overlay(p));
        assertTrue(p.getAdvancements().isDone(server.getAdvancements().get(AstralOrdnance.id("first_strike"))),
            "the first strike awards the advancement");
    }

    @Test
    void refusesWithNoTargetInRange() {
        MinecraftServer server = TestHost.world();
        ServerPlayer p = Play.player();
        ItemStack remote = Play.holdRemote(p, WeaponType.STARFALL);
        Play.give(p, Items.REDSTONE, 4);
        Play.give(p, Items.GUNPOWDER, 2);
        Play.lookAhead(p);

        assertEquals(InteractionResult.FAIL, useOnServer(server, p, remote));
        assertEquals("No target in range", Play.overlay(p));
        assertFalse(FxManager.anyActive());
        assertEquals(4, FuelCheck.count(p, "redstone"));
        assertFalse(p.getCooldowns().isOnCooldown(remote));
    }

    @Test
    void refusesWhenFuelIsMissing() {
        MinecraftServer server = TestHost.world();
        ServerPlayer p = Play.player();
        ItemStack remote = Play.holdRemote(p, WeaponType.STARFALL);
        Play.give(p, Items.REDSTONE, 1);
        Play.lookDown(p);

        assertEquals(InteractionResult.FAIL, useOnServer(server, p, remote));
        String msg = Play.overlay(p);
        // One redstone against a bill of 4 leaves 3 missing; the gunpowder shortfall of 2 follows
        // after a comma, so redstone is listed first.
        assertTrue(msg.startsWith("Not enough fuel. Missing: 3 "), msg);
        assertTrue(msg.contains(", 2 "), "the gunpowder line follows: " + msg);
        assertFalse(FxManager.anyActive());
        assertEquals(1, FuelCheck.count(p, "redstone"), "nothing is taken from a short bill");
        assertFalse(p.getCooldowns().isOnCooldown(remote));
    }

    @Test
    void rangeZeroWeaponFiresWithoutHit() {
        MinecraftServer server = TestHost.world();
        ServerPlayer p = Play.player();
        // Unlike Starfall in the test above, this weapon fires while aimed level at nothing, with
        // the same fuel given.
        ItemStack remote = Play.holdRemote(p, WeaponType.VOID_RAIL);
        Play.give(p, Items.REDSTONE, 4);
        Play.give(p, Items.GUNPOWDER, 2);
        Play.lookAhead(p);

        assertEquals(InteractionResult.CONSUME, useOnServer(server, p, remote));
        assertTrue(FxManager.anyActive());
    }

    @Test
    void creativeFiresFreeWithCooldownCappedAt40() {
        MinecraftServer server = TestHost.world();
        ServerPlayer p = Play.player();
        p.setGameMode(GameType.CREATIVE);
        ItemStack remote = Play.holdRemote(p, WeaponType.STARFALL);
        Play.lookDown(p);

        assertEquals(InteractionResult.CONSUME, useOnServer(server, p, remote));
        // 39 ticks leave the remote cooling and the 40th clears it, which pins the creative
        // cooldown at exactly 40 ticks.
        for (int i = 0; i < 39; i++) p.getCooldowns().tick();
        assertTrue(p.getCooldowns().isOnCooldown(remote));
        p.getCooldowns().tick();
        assertFalse(p.getCooldowns().isOnCooldown(remote), "1200 ticks capped to 40 in creative");
    }

    @Test
    void sneakUseOrEmptyRemoteOpensMenuOnClientOnly() {
        MinecraftServer server = TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = Play.player();
        ItemStack remote = Play.holdRemote(p, WeaponType.STARFALL);
        Play.give(p, Items.REDSTONE, 4);
        Play.give(p, Items.GUNPOWDER, 2);
        Play.lookDown(p);
        p.setShiftKeyDown(true);

        // The server's level makes use take its server branch; with sneak held it answers SUCCESS
        // rather than CONSUME and leaves the world alone.
        assertEquals(InteractionResult.SUCCESS, useOnServer(server, p, remote));
        assertFalse(FxManager.anyActive(), "sneak-use on the server fires nothing");
        assertEquals(4, FuelCheck.count(p, "redstone"));
        assertNull(mc.screen, "the server opens no menu");

        remote.getItem().use(mc.level, p, InteractionHand.MAIN_HAND);
        assertInstanceOf(WeaponScreen.class, mc.screen);

        // Closing the screen first means the next check can only pass if the empty remote's use
        // opened the menu again, now without sneaking.
        mc.setScreen(null);
        p.setShiftKeyDown(false);
        ItemStack empty = Play.holdRemote(p, -1);
        empty.getItem().use(mc.level, p, InteractionHand.MAIN_HAND);
        assertInstanceOf(WeaponScreen.class, mc.screen);
    }

    /**
     * Collects the text of each line appendHoverText hands to the consumer, in the order given,
     * with an empty context, the default display and the normal flag.
     */
    private static List<String> tooltip(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                (Component c) -> lines.add(c.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    @Test
    void nameAndTooltipFollowTheSelection() {
        TestHost.world();
        ItemStack empty = new ItemStack(AstralOrdnance.STELLAR_REMOTE);
        assertEquals("Stellar Remote", empty.getItem().getName(empty).getString());
        assertEquals("No weapon selected", tooltip(empty).get(0));

        ItemStack set = new ItemStack(AstralOrdnance.STELLAR_REMOTE);
        RemoteItem.select(set, WeaponType.STARFALL);
        // Once set, the name gains the weapon's name after a colon, and the tooltip is the
        // weapon's description, the sneak hint, then a warning line.
        assertEquals("Stellar Remote: Starfall", set.getItem().getName(set).getString());
        assertEquals(List.of(
                "A rock from between the stars falls through a gate onto the target.",
                "Sneak and use to choose a weapon",
                "Destroys terrain. Aim with care."), tooltip(set));
    }

    /** Stored ids that are no built-in and no loaded custom weapon read as "none". */
    @Test
    void badStoredIdsReadAsNoSelection() {
        TestHost.world();
        ItemStack stack = new ItemStack(AstralOrdnance.STELLAR_REMOTE);
        // values().length is one past the last built-in index, so it names no built-in weapon.
        RemoteItem.select(stack, WeaponType.values().length);
        assertEquals(-1, RemoteItem.index(stack));
        RemoteItem.select(stack, CustomWeapons.BASE + 5);
        assertEquals(-1, RemoteItem.index(stack), "an unloaded custom slot");
        assertNull(RemoteItem.selected(stack));
        assertEquals("Stellar Remote", stack.getItem().getName(stack).getString());

        ServerPlayer p = Play.player();
        ItemStack held = Play.holdRemote(p, WeaponType.COMET);
        // An out-of-range id for the held remote is dropped: the earlier Comet selection stays and
        // no overlay message is shown.
        RemoteItem.selectHeld(p, 999);
        assertEquals(WeaponType.COMET, RemoteItem.selected(held));
        assertTrue(p.overlayMessages.isEmpty());
    }

    @Test
    void byOrdinalClampsOutOfRange() {
        WeaponType[] all = WeaponType.values();
        // Below zero clamps to the first constant, past the end to the last, and a valid ordinal
        // maps back to its own constant.
        assertEquals(all[0], WeaponType.byOrdinal(-5));
        assertEquals(all[all.length - 1], WeaponType.byOrdinal(999));
        assertEquals(WeaponType.COMET, WeaponType.byOrdinal(WeaponType.COMET.ordinal()));
    }
}
