package com.obbevio.astral.client;

import static org.junit.jupiter.api.Assertions.*;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.CustomWeapons;
import com.obbevio.astral.FxPayload;
import com.obbevio.astral.Play;
import com.obbevio.astral.RemoteItem;
import com.obbevio.astral.TestHost;
import com.obbevio.astral.WeaponType;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The weapon menu. The window is 960x540 GUI pixels, so the 1840x1080 design sheet is drawn
 * at half size with the page starting 80 sheet units in; sheet point (x, y) is GUI (x / 2, y / 2).
 */
class MenuTest {

    @AfterEach
    void resetConfig() {
        AstralConfig.INSTANCE = new AstralConfig();
        AstralConfig.save();
    }

    /** A left click at a point of the design sheet. */
    private static boolean click(Minecraft mc, double sheetX, double sheetY) {
        return mc.screen.mouseClicked(new MouseButtonEvent(sheetX / 2, sheetY / 2, 0), false);
    }

    /** The centre of grid tile i on the unscrolled first page. */
    private static boolean clickTile(Minecraft mc, int i) {
        return click(mc, 80 + 270 + (i % 6) * 156 + 71, 234 + (i / 6) * 142 + 64);
    }

    private static void press(Minecraft mc, int key) {
        mc.screen.keyPressed(new KeyEvent(key, 0, 0));
    }

    @Test
    void menuKeyOpensMenuAndTileClickSelectsHeldRemote() {
        MinecraftServer server = TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = Play.player();
        ItemStack remote = Play.holdRemote(p, -1);

        KeyMapping.click(AstralClient.MENU_KEY.getKey());
        mc.tick();
        assertInstanceOf(WeaponScreen.class, mc.screen);
        mc.render(1f, 0, 0);

        assertTrue(clickTile(mc, 1));
        assertNull(mc.screen, "a pick closes the menu");
        server.tickServer();
        assertEquals(WeaponType.RIFT_BARRAGE, RemoteItem.selected(remote));
        assertEquals("Selected: Rift Barrage", Play.overlay(p));
    }

    @Test
    void menuKeyWithoutRemoteOrDuringFilmOpensNothing() {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        KeyMapping.click(AstralClient.MENU_KEY.getKey());
        mc.tick();
        assertNull(mc.screen);
        assertEquals("Hold a Stellar Remote to open the weapon menu", Play.overlay(Play.player()));

        Play.holdRemote(Play.player(), -1);
        ServerPlayNetworking.send(Play.player(), new FxPayload(WeaponType.ORBITAL_LANCE,
                new Vec3(0.5, 65, 20.5), new Vec3(0, 0, 1), 1L, 1f, true));
        KeyMapping.click(AstralClient.MENU_KEY.getKey());
        mc.tick();
        assertNull(mc.screen, "a press during a film is dropped");
    }

    @Test
    void categoryChipFiltersTheGrid() {
        MinecraftServer server = TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        ItemStack remote = Play.holdRemote(Play.player(), -1);
        mc.setScreen(new WeaponScreen(-1));
        // The second chip on the rail is "realm": the Abyss leads it.
        assertTrue(click(mc, 80 + 100, 234 + 42 + 21));
        assertTrue(clickTile(mc, 0));
        server.tickServer();
        assertEquals(WeaponType.ABYSS, RemoteItem.selected(remote));
    }

    @Test
    void keysScrollPickSlotsAndClose() {
        MinecraftServer server = TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        ItemStack remote = Play.holdRemote(Play.player(), -1);
        mc.setScreen(new WeaponScreen(-1));
        mc.screen.mouseScrolled(480, 270, 1, 0);   // a sideways swipe moves no row
        press(mc, 81);                  // down a row
        press(mc, 30 + 2);              // the third slot of the page
        assertNull(mc.screen);
        server.tickServer();
        assertEquals(WeaponType.byOrdinal(6 + 2), RemoteItem.selected(remote));

        mc.setScreen(new WeaponScreen(RemoteItem.index(remote)));
        press(mc, AstralClient.MENU_KEY.getKey());
        assertNull(mc.screen, "the menu key closes the menu too");
    }

    @Test
    void detailShowsAHalfSecondCooldown() throws Exception {
        assertNotNull(TestHost.CONFIG, "the mod is started");
        Path file = CustomWeapons.dir().resolve("half.json");
        Files.writeString(file, "{\"cooldown\": 2.5, \"steps\": [{\"weapon\": \"comet\"}]}");
        try {
            TestHost.world();
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new WeaponScreen(CustomWeapons.BASE));
            for (int i = 0; i < 8; i++) mc.render(1f, 0, 0);
            assertTrue(mc.render(1f, 0, 0).gui().texts().contains("2.5 s"));
        } finally {
            Files.delete(file);
            CustomWeapons.reload();
        }
    }

    @Test
    void settingsAndTunerClicksSaveTheConfig() throws Exception {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new WeaponScreen(-1));
        mc.render(1f, 0, 0);

        // The tuner's plus on the size row of the shown weapon (the first one).
        assertTrue(click(mc, 1797, 899));
        assertEquals(1.5, AstralConfig.INSTANCE.tune(WeaponType.values()[0]).size);

        assertTrue(click(mc, 1835, 126));   // the gear, right-aligned on the page's right edge
        assertTrue(click(mc, 600, 520));    // the films row of the settings page
        assertFalse(AstralConfig.INSTANCE.cinematics);
        assertNotNull(mc.screen, "a settings click keeps the menu open");
        String saved = Files.readString(TestHost.CONFIG.resolve("astralordnance.json"));
        assertTrue(saved.contains("\"cinematics\": false"), saved);
        assertTrue(saved.contains("\"size\": 1.5"), saved);
    }

    @Test
    void typeCutPicksFontCutOrPixelFont() {
        assertEquals(-1, MenuView.Type.cut(9f));
        assertEquals(0, MenuView.Type.cut(12f));
        assertEquals(13.5f, MenuView.Type.drawn(12f));
        assertEquals(1, MenuView.Type.cut(18.5f));
        assertEquals(18f, MenuView.Type.drawn(18.5f));
        // 22 is no cut's near neighbour: the font cut rounds up, the size stays.
        assertEquals(2, MenuView.Type.cut(22f));
        assertEquals(22f, MenuView.Type.drawn(22f));
        assertEquals(MenuView.Type.CUT_PX.length - 1, MenuView.Type.cut(200f));
    }
}
