/*
 * Exercises AstralConfig against its JSON file in the test host's config folder and against live
 * strikes in the test world. Each test edits the shared static AstralConfig.INSTANCE. After every
 * test, reset puts back a fresh default instance and saves it, so the next test's load starts from
 * defaults. File tests go through load, which writes raw JSON to the file before calling
 * AstralConfig.load. Strike tests fire a remote through fire, tick the server or client, then read
 * block counters, cooldowns, effects or FxManager.
 */
package com.obbevio.astral;

import static org.junit.jupiter.api.Assertions.*;

import com.obbevio.astral.client.FxManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config file, its migrations, and knobs that change what a strike does. */
class ConfigTest {
    private static Path file;

    @BeforeAll
    static void boot() {
        // Resolved once, so every load and save in these tests goes through this one file.
        file = TestHost.CONFIG.resolve("astralordnance.json");
    }

    @AfterEach
    void reset() {
        AstralConfig.INSTANCE = new AstralConfig();
        // Saving the defaults also overwrites whatever a test left in the file, such as the broken
        // text written by the round-trip test.
        AstralConfig.save();
    }

    /**
     * Returns whatever AstralConfig.INSTANCE is after load: a new object for readable JSON, or the
     * one already there when parsing fails.
     */
    private static AstralConfig load(String json) throws Exception {
        Files.writeString(file, json);
        AstralConfig.load();
        return AstralConfig.INSTANCE;
    }

    /** Fires the remote at the ground at the player's feet, in creative so no fuel is needed. */
    private static ItemStack fire(MinecraftServer server, WeaponType type) {
        ServerPlayer p = Play.player();
        p.setGameMode(GameType.CREATIVE);
        ItemStack remote = Play.holdRemote(p, type);
        Play.lookDown(p);
        remote.getItem().use(server.overworld(), p, InteractionHand.MAIN_HAND);
        return remote;
    }

    @Test
    void oldFileIsMigratedAndWrittenBack() throws Exception {
        // A file with no configVersion runs every migration step. blocksPerTick 20000 drops to
        // 5000, "all" bosses becomes "modded" and maxSize 5 becomes 10. A null quality becomes
        // "medium", and a starfall damage of 1500 becomes 10000 while the comet's 999 is kept.
        AstralConfig c = load("""
                {"blocksPerTick": 20000, "judgmentBosses": "all", "maxSize": 5.0, "quality": null,
                 "tuning": {"starfall": {"damage": 1500}, "comet": {"damage": 999}}}
                """);
        assertEquals(5000, c.blocksPerTick);
        assertEquals("modded", c.judgmentBosses);
        assertEquals(10.0, c.maxSize);
        assertEquals("medium", c.quality);
        assertEquals(10000.0, c.tune(WeaponType.STARFALL).damage);
        assertEquals(999.0, c.tune(WeaponType.COMET).damage);
        assertEquals(4, c.configVersion);
        // The migrated result, now at version 4, is saved back to disk.
        assertTrue(Files.readString(file).contains("\"configVersion\": 4"));
    }

    @Test
    void eachMigrationStepRunsOnlyBelowItsVersion() throws Exception {
        // At version 2 the blocksPerTick step is already behind it, but the boss and size steps
        // still run; at version 4 none run and each value is read as written.
        AstralConfig v2 = load("""
                {"configVersion": 2, "blocksPerTick": 20000, "judgmentBosses": "all", "maxSize": 5.0}
                """);
        assertEquals(20000, v2.blocksPerTick, "a v2 user's own value stays");
        assertEquals("modded", v2.judgmentBosses);
        assertEquals(10.0, v2.maxSize);

        AstralConfig v4 = load("""
                {"configVersion": 4, "judgmentBosses": "all", "maxSize": 5.0, "tuning": {"comet": {"damage": 1500}}}
                """);
        assertEquals("all", v4.judgmentBosses);
        assertEquals(5.0, v4.maxSize);
        assertEquals(1500.0, v4.tune(WeaponType.COMET).damage);
    }

    @Test
    void savedKnobsLoadBackAndABrokenFileIsKept() throws Exception {
        // Round trip: values set in memory are saved, the instance is replaced with defaults, and
        // load must restore both.
        AstralConfig.INSTANCE.blocksPerTick = 777;
        AstralConfig.INSTANCE.tuneOf(WeaponType.COMET).size = 2;
        AstralConfig.save();
        AstralConfig.INSTANCE = new AstralConfig();
        AstralConfig.load();
        assertEquals(777, AstralConfig.INSTANCE.blocksPerTick);
        assertEquals(2.0, AstralConfig.INSTANCE.tune(WeaponType.COMET).size);

        AstralConfig kept = AstralConfig.INSTANCE;
        // Unparsable JSON keeps the previous instance instead of resetting to defaults, and the
        // file is not rewritten.
        assertSame(kept, load("{ this is not json"));
        assertEquals("{ this is not json", Files.readString(file), "a hand-edited file is not overwritten");
    }

    @Test
    void terrainDamageOffLeavesTheGroundAlone() {
        // Runs once with terrain damage on and once off, each pass on the world TestHost.world
        // returns; blocksChanged is read before and after so only this strike's block edits count.
        for (boolean terrain : new boolean[]{true, false}) {
            AstralConfig.INSTANCE.terrainDamage = terrain;
            MinecraftServer server = TestHost.world();
            int before = server.overworld().blocksChanged;
            fire(server, WeaponType.STARFALL);
            // Ticks 40 past the starfall's endTick so the whole strike has played out before
            // counting.
            for (int i = 0; i < WeaponType.STARFALL.endTick + 40; i++) server.tickServer();
            int changed = server.overworld().blocksChanged - before;
            if (terrain) assertTrue(changed > 0, "the strike digs with terrain damage on");
            else assertEquals(0, changed);
        }
    }

    @Test
    void cooldownScaleZeroLeavesTheTwentyTickFloor() {
        // With cooldownScale 0 the cooldown still lasts 20 ticks: after 19 ticks it is active, and
        // the 20th clears it.
        AstralConfig.INSTANCE.cooldownScale = 0;
        MinecraftServer server = TestHost.world();
        ItemStack remote = fire(server, WeaponType.STARFALL);
        ServerPlayer p = Play.player();
        for (int i = 0; i < 19; i++) p.getCooldowns().tick();
        assertTrue(p.getCooldowns().isOnCooldown(remote));
        p.getCooldowns().tick();
        assertFalse(p.getCooldowns().isOnCooldown(remote));
    }

    @Test
    void casterShieldFollowsCasterImmune() {
        // After one server tick the caster has Resistance exactly when casterImmune is on.
        for (boolean immune : new boolean[]{true, false}) {
            AstralConfig.INSTANCE.casterImmune = immune;
            MinecraftServer server = TestHost.world();
            fire(server, WeaponType.STARFALL);
            server.tickServer();
            assertEquals(immune, Play.player().hasEffect(MobEffects.RESISTANCE));
        }
    }

    @Test
    void tunedSpeedPlaysTheStrikeAtThatRate() {
        // The tuned 2.2 is expected to play at two effect ticks per client tick.
        AstralConfig.INSTANCE.tuneOf(WeaponType.STARFALL).speed = 2.2;
        MinecraftServer server = TestHost.world();
        fire(server, WeaponType.STARFALL);
        Minecraft mc = Minecraft.getInstance();
        // Two effect ticks a client tick: done once its age passes endTick + 30.
        int ticks = (WeaponType.STARFALL.endTick + 31 + 1) / 2;
        // Stops one client tick short of the computed count so the effect must still be active,
        // then the final tick must end it.
        for (int i = 1; i < ticks; i++) mc.tick();
        assertTrue(FxManager.anyActive());
        mc.tick();
        assertFalse(FxManager.anyActive());
    }

    @Test
    void powerDamageAndSpeedStayInTheirBounds() {
        AstralConfig c = AstralConfig.INSTANCE;
        // A powerScale of 5 gives power 3.0, the cap for power().
        c.powerScale = 5;
        assertEquals(3.0, c.power());
        c.powerScale = 2;
        c.tuneOf(WeaponType.COMET).size = 8;
        assertEquals(10.0, c.power(WeaponType.COMET), "2 x 8 capped at the size limit");
        c.maxSize = 1;
        assertEquals(2.0, c.power(WeaponType.COMET), "size capped at 1, the cap never below 3");

        AstralConfig.Tune t = c.tuneOf(WeaponType.COMET);
        // Damage 5000 is clamped to 3000. At 10000 it becomes infinite while allowInstantKill is
        // on and falls back to 3000 when it is off. A damage of 0 is raised to 1.
        t.damage = 5000;
        assertEquals(3000.0, c.damage(WeaponType.COMET));
        t.damage = 10000;
        assertEquals(Double.POSITIVE_INFINITY, c.damage(WeaponType.COMET));
        c.allowInstantKill = false;
        assertEquals(3000.0, c.damage(WeaponType.COMET));
        t.damage = 0;
        assertEquals(1.0, c.damage(WeaponType.COMET));
        c.tuneOf(WeaponType.MULTIVERSE_JUDGMENT).damage = 500;
        assertEquals(1.0, c.damage(WeaponType.MULTIVERSE_JUDGMENT), "the judgment deals no damage");

        t.speed = 1.3;
        assertEquals(1.5, c.speed(WeaponType.COMET), "snapped to a listed speed");
    }

    @Test
    void sealedSeedCarriesTheSpeed() {
        // seal folds a speed into the seed and Tuning.speed reads it back. A speed of 2 reads as 2
        // and 0.6 reads as 0.5. Speed 1 leaves an unmarked seed unchanged but strips the mark from
        // a marked one.
        long seed = 0x0123_4567_89AB_CDEFL;
        assertEquals(2.0, Tuning.speed(Tuning.seal(seed, 2)));
        assertEquals(0.5, Tuning.speed(Tuning.seal(seed, 0.6)));
        assertEquals(seed, Tuning.seal(seed, 1), "speed 1 leaves an unmarked seed as it is");
        long marked = Tuning.seal(seed, 3);
        assertEquals(1.0, Tuning.speed(Tuning.seal(marked, 1)), "a marked seed at speed 1 loses its mark");
        assertEquals(1.0, Tuning.speed(0xA7L << 56), "a mark with no step reads as 1");
        // The mask keeps the low 52 bits, which sealing must leave untouched.
        assertEquals(seed & 0x000F_FFFF_FFFF_FFFFL, marked & 0x000F_FFFF_FFFF_FFFFL, "the low bits stay");
    }
}
