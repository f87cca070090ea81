/*
 * Tests custom weapons defined by JSON files in CustomWeapons.dir(). It covers the shipped README
 * and disabled example, reloading on server start and on the client, picking one from the weapon
 * menu, the remote's name and tooltip, firing with delayed steps, and the parse and schedule
 * rules. Custom weapons take indices from CustomWeapons.BASE upward, after the built-in WeaponType
 * values. Tests write files into the shared folder; emptyFolder deletes them and reloads after
 * each test, so no custom weapon carries over. The parse helper skips the folder and tests the
 * parser alone.
 */
package com.obbevio.astral;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.MenuView;
import com.obbevio.astral.client.WeaponScreen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom weapon files: the folder, loading on server start, the menu, firing, and the parse rules. */
class CustomWeaponsTest {
    /** A comet beside the aim point 5 ticks after a starfall on it; listed in the other order. */
    private static final String TWIN = """
            // comments are allowed
            {"name": {"en": "Twin Stars", "tr": "Ikiz Yildiz"}, "description": "Two stars fall.",
             "fuel_tier": 1,
             "steps": [{"weapon": "comet", "delay": 5, "offset": [10, 0]},
                       {"weapon": "astralordnance:STARFALL"}]}
            """;

    @BeforeAll
    static void boot() {
        // Later steps rely on the mod having started, which is what makes TestHost.CONFIG
        // non-null.
        assertNotNull(TestHost.CONFIG, "the mod is started");
    }

    @AfterEach
    void emptyFolder() throws IOException {
        try (Stream<Path> files = Files.list(CustomWeapons.dir())) {
            // Only .json files are removed, so README.txt and the .disabled example stay in place
            // for the folder test.
            for (Path f : files.filter(f -> f.toString().endsWith(".json")).toList()) Files.delete(f);
        }
        CustomWeapons.reload();
        // The language is reset on both the client and CustomWeapons because the reload test
        // switches to Turkish.
        Minecraft.getInstance().getLanguageManager().setSelected("en_us");
        CustomWeapons.lang = "en_us";
    }

    private static void write(String file, String json) throws IOException {
        Files.writeString(CustomWeapons.dir().resolve(file), json);
    }

    private static CustomWeapons.Def parse(String json) {
        // Every parse uses the id meteor_storm at index BASE, which is where the default name
        // Meteor Storm comes from.
        return CustomWeapons.parse("meteor_storm", CustomWeapons.BASE, JsonParser.parseString(json));
    }

    @Test
    void folderHoldsReadmeAndAWorkingExample() throws IOException {
        Path dir = CustomWeapons.dir();
        assertTrue(Files.readString(dir.resolve("README.txt")).contains("carpet_bombing"));
        // The shipped example is parsed straight from its .disabled file, since the loader does
        // not pick up that suffix.
        CustomWeapons.Def example = parse(Files.readString(dir.resolve("example_meteor_storm.json.disabled")));
        assertEquals("Meteor Storm", example.name("en_us"));
        assertEquals(3, example.steps.size());
        assertEquals(2400, example.cooldownTicks);
        assertEquals(3, example.fuelTier);
        assertEquals("minecraft:fire_charge", example.iconItem());
        assertEquals(0xFF8800, example.color);
        // No .json file exists, so the loader finds nothing even though the example is present.
        assertTrue(CustomWeapons.all().isEmpty(), "the example stays disabled");
    }

    @Test
    void loadedOnServerStartListedAfterBuiltInsAndPickable() throws IOException {
        write("twin_stars.json", TWIN);
        MinecraftServer server = TestHost.world();
        assertEquals(1, CustomWeapons.all().size());
        int n = WeaponType.values().length;
        // MenuView(-1) lists built-ins at their own ordinals up to n - 1, then the first custom
        // weapon at slot n with index BASE.
        MenuView view = new MenuView(-1);
        assertEquals(n - 1, view.slot(n - 1));
        assertEquals(CustomWeapons.BASE, view.slot(n));

        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = Play.player();
        // The remote starts at index -1, so the screen opens with no weapon picked.
        ItemStack remote = Play.holdRemote(p, -1);
        mc.setScreen(new WeaponScreen(-1));
        // The last chip on the rail, "custom", then its first tile (sheet units at half size).
        assertTrue(mc.screen.mouseClicked(new MouseButtonEvent((80 + 100) / 2.0, (234 + 13 * 42 + 21) / 2.0, 0), false));
        // This click, at x (80+270+71)/2 = 210.5 and y (234+64)/2 = 149, lands on the first tile
        // under the custom chip.
        assertTrue(mc.screen.mouseClicked(new MouseButtonEvent((80 + 270 + 71) / 2.0, (234 + 64) / 2.0, 0), false));
        // One server tick lets the pick reach the remote before its index is read.
        server.tickServer();
        assertEquals(CustomWeapons.BASE, RemoteItem.index(remote));
        assertNull(RemoteItem.selected(remote), "a custom weapon is no built-in");
        assertEquals("Stellar Remote: Twin Stars", remote.getItem().getName(remote).getString());
        StringBuilder tip = new StringBuilder();
        // Null arguments suffice here; each tooltip line is appended with a '|' so the description
        // can be checked as the first line.
        remote.getItem().appendHoverText(remote, null, null, c -> tip.append(c.getString()).append('|'), null);
        assertTrue(tip.toString().startsWith("Two stars fall.|"), tip.toString());
    }

    @Test
    void firingSchedulesTheStepsByDelay() throws IOException {
        write("twin_stars.json", TWIN);
        MinecraftServer server = TestHost.world();
        ServerPlayer p = Play.player();
        ItemStack remote = Play.holdRemote(p, CustomWeapons.BASE);
        // Four redstone and two gunpowder make up exactly the tier 1 bill, so the player can just
        // pay.
        Play.give(p, Items.REDSTONE, 4);
        Play.give(p, Items.GUNPOWDER, 2);
        Play.lookDown(p);
        // Baseline for counting packets sent to the client from here on.
        int sent = Connection.sentToClient();

        assertEquals(InteractionResult.CONSUME, remote.getItem().use(server.overworld(), p, InteractionHand.MAIN_HAND));
        // The starfall has no delay, so it is sent during use even though it is listed second.
        assertEquals(1, Connection.sentToClient() - sent, "the starfall goes off at once");
        assertTrue(FxManager.cinematicActive(), "the earliest step plays the film");
        assertEquals(0, FuelCheck.count(p, "redstone"), "the file's fuel tier 1 was billed");
        // Four more ticks send nothing, and the fifth sends the comet, matching its delay of 5.
        for (int i = 0; i < 4; i++) server.tickServer();
        assertEquals(1, Connection.sentToClient() - sent);
        server.tickServer();
        assertEquals(2, Connection.sentToClient() - sent, "the comet follows on tick 5");
        assertEquals("Twin Stars is on its way", Play.overlay(p));
    }

    @Test
    void parseErrorsSayWhatIsWrong() {
        // Each case pairs bad input with a fragment of the expected message, and steps are
        // numbered from 1.
        List<String[]> cases = List.of(
                new String[]{"[1, 2]", "not a JSON object"},
                new String[]{"{}", "\"steps\" is missing or empty"},
                new String[]{"{\"steps\": []}", "\"steps\" is missing or empty"},
                new String[]{"{\"steps\": [\"comet\"]}", "step 1 is not an object"},
                new String[]{"{\"steps\": [{\"weapon\": \"comet\"}, {\"weapon\": \"cometh\"}]}", "step 2: unknown weapon \"cometh\""});
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parse(c[0]), c[0]);
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        // A non-numeric offset only has to throw some RuntimeException, not specifically
        // IllegalArgumentException.
        assertThrows(RuntimeException.class, () -> parse("{\"steps\": [{\"weapon\": \"comet\", \"offset\": [\"a\", 1]}]}"));
    }

    @Test
    void parseClampsSnapsAndSortsSteps() {
        // The inputs are out of range and get clamped: delay 5000 becomes MAX_DELAY and -3 becomes
        // 0, size 50 becomes 10 and 0 becomes 0.1. Speed 1.2 snaps to 1.0 and 2.6 to 3.0, and
        // offset x 300 is cut to 256. The step whose delay was -3 sorts first.
        CustomWeapons.Def d = parse("""
                {"icon": "TNT", "color": "f80", "cooldown": 0.01, "fuel_tier": 9,
                 "steps": [{"weapon": "comet", "delay": 5000, "size": 50, "speed": 1.2, "offset": {"x": 300, "z": -2}},
                           {"weapon": "comet", "delay": -3, "size": 0, "speed": 2.6}]}
                """);
        CustomWeapons.Step first = d.steps.get(0), last = d.steps.get(1);
        assertEquals(0, first.delay, "sorted by delay");
        assertEquals(0.1, first.size);
        assertEquals(3.0, first.speed);
        assertEquals(CustomWeapons.MAX_DELAY, last.delay);
        assertEquals(10.0, last.size);
        assertEquals(1.0, last.speed);
        assertEquals(256.0, last.right);
        assertEquals(-2.0, last.forward);
        // The icon name is lowercased into a minecraft id, and the three-digit colour f80 expands
        // to 0xFF8800.
        assertEquals("minecraft:tnt", d.iconItem());
        assertEquals(0xFF8800, d.color);
        // A cooldown of 0.01 comes out as 20 ticks, and fuel tier 9 is capped at Fuel.TIER_COUNT.
        assertEquals(20, d.cooldownTicks);
        assertEquals(Fuel.TIER_COUNT, d.fuelTier);
    }

    @Test
    void parseDefaultsComeFromIdAndSteps() {
        // MAX_STEPS comets come first, so the supernova is the step past the limit and every
        // default below comes from the comet alone.
        String many = "{\"weapon\": \"comet\"}, ".repeat(CustomWeapons.MAX_STEPS);
        CustomWeapons.Def d = parse("{\"steps\": [" + many + "{\"weapon\": \"supernova\"}]}");
        assertEquals(CustomWeapons.MAX_STEPS, d.steps.size(), "steps past the limit are dropped");
        assertEquals("Meteor Storm", d.name("tr_tr"));
        assertEquals("", d.desc("en_us"));
        assertEquals(WeaponType.COMET, d.iconWeapon());
        assertEquals(WeaponType.COMET.color, d.color);
        assertEquals(WeaponType.COMET.cooldownTicks, d.cooldownTicks);
        assertEquals(Fuel.tier(WeaponType.COMET), d.fuelTier);

        // With both weapons kept, the cooldown and fuel tier follow the supernova.
        CustomWeapons.Def mixed = parse("{\"steps\": [{\"weapon\": \"comet\"}, {\"weapon\": \"supernova\"}]}");
        assertEquals(WeaponType.SUPERNOVA.cooldownTicks, mixed.cooldownTicks, "the longest cooldown");
        assertEquals(Fuel.tier(WeaponType.SUPERNOVA), mixed.fuelTier, "the highest tier");
    }

    @Test
    void badFileIsSkippedButKeepsItsNumber() throws IOException {
        // Weapons are numbered in file-name order from BASE. b_broken fails to parse but still
        // takes BASE + 1, so c_third lands at BASE + 2. The .disabled file is not loaded.
        write("A_first.json", TWIN);
        write("b_broken.json", "{\"steps\": []}");
        write("c_third.json", TWIN);
        write("d_off.json.disabled", TWIN);
        CustomWeapons.reload();
        assertEquals(2, CustomWeapons.all().size());
        assertEquals("A_first", CustomWeapons.get(CustomWeapons.BASE).id);
        assertNull(CustomWeapons.get(CustomWeapons.BASE + 1));
        assertFalse(CustomWeapons.valid(CustomWeapons.BASE + 1));
        assertEquals("c_third", CustomWeapons.get(CustomWeapons.BASE + 2).id);
    }

    @Test
    void clientReloadsOnEnteringAWorldAndFollowsTheLanguage() throws IOException {
        // clientTick reads the folder only when the client enters a world: false then true
        // triggers a reload, but true then true does not.
        CustomWeapons.clientTick(false, "en_us");
        write("twin_stars.json", TWIN);
        CustomWeapons.clientTick(true, "en_us");
        assertEquals(1, CustomWeapons.all().size(), "entering a world reads the folder");
        Files.delete(CustomWeapons.dir().resolve("twin_stars.json"));
        CustomWeapons.clientTick(true, "en_us");
        assertEquals(1, CustomWeapons.all().size(), "staying in it does not");

        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        // The upper-case code still selects Turkish: after one client tick, CustomWeapons.lang
        // makes the name resolve to the Turkish entry.
        mc.getLanguageManager().setSelected("TR_TR");
        write("twin_stars.json", TWIN);
        CustomWeapons.reload();
        mc.tick();
        CustomWeapons.Def d = CustomWeapons.get(CustomWeapons.BASE);
        assertEquals("Ikiz Yildiz", d.name(CustomWeapons.lang));
        assertEquals("Twin Stars", d.name("de_de"), "other languages fall back to English");
    }

    @Test
    void scheduleTurnsOffsetsWithTheFacing() {
        // The first step is offset 2 right and 3 forward with no delay, and the second fires at
        // tick 9.
        CustomWeapons.Def d = parse("{\"steps\": [{\"weapon\": \"comet\", \"offset\": [2, 3]},"
                + " {\"weapon\": \"comet\", \"delay\": 9}]}");
        // Facing (0, 5) points along +z, so 2 right becomes dx -2 and 3 forward becomes dz 3.
        // Facing (1, 0) points along +x, giving dx 3 and dz 2.
        CustomWeapons.Planned south = CustomWeapons.schedule(d, 0, 5).get(0);
        assertEquals(-2.0, south.dx, 1e-9);
        assertEquals(3.0, south.dz, 1e-9);
        CustomWeapons.Planned east = CustomWeapons.schedule(d, 1, 0).get(0);
        assertEquals(3.0, east.dx, 1e-9);
        assertEquals(2.0, east.dz, 1e-9);
        // A zero facing is treated as +z, and only the earliest step carries the film.
        List<CustomWeapons.Planned> none = CustomWeapons.schedule(d, 0, 0);
        assertEquals(-2.0, none.get(0).dx, 1e-9, "no facing faces +z");
        assertTrue(none.get(0).film);
        assertFalse(none.get(1).film);
        assertEquals(9, none.get(1).tick);
    }
}
