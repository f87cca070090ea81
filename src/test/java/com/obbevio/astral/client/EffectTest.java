/*
 * Tests the Orbital Lance's client effect by sending its FxPayload from the server to the local
 * player and then driving client ticks, frames and the skip key. FxManager's state, the rendered
 * frame and the saved config are read back after each step.
 */
package com.obbevio.astral.client;

import static org.junit.jupiter.api.Assertions.*;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.FxPayload;
import com.obbevio.astral.Play;
import com.obbevio.astral.TestHost;
import com.obbevio.astral.WeaponType;

import java.nio.file.Files;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One weapon's client effect (the Orbital Lance): payload, tick, draw, film camera and shake, skip key. */
class EffectTest {
    private static final WeaponType LANCE = WeaponType.ORBITAL_LANCE;

    /**
     * The config is shared and written to disk, so each test restores the defaults and saves them,
     * keeping a toggled film or screen-effects flag out of the next test.
     */
    @AfterEach
    void resetConfig() {
        AstralConfig.INSTANCE = new AstralConfig();
        AstralConfig.save();
    }

    /**
     * The strike lands 20 blocks ahead along +Z; caster decides whether the effect may take over
     * the camera with a film.
     */
    private static void lance(boolean caster) {
        ServerPlayNetworking.send(Play.player(), new FxPayload(LANCE,
                new Vec3(0.5, 65, 20.5), new Vec3(0, 0, 1), 42L, 1f, caster));
    }

    @Test
    void effectTicksDrawsAndEndsOnTime() {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        lance(false);
        assertTrue(FxManager.anyActive());
        assertFalse(FxManager.cinematicActive(), "only the caster's effect takes the film");
        // 160 ticks in, the effect still draws something.
        for (int i = 0; i < 160; i++) mc.tick();
        assertTrue(mc.render(0.5f, 0, 0).world().submits() > 0);
        // done once its age passes endTick + 30
        for (int i = 160; i < LANCE.endTick + 30; i++) mc.tick();
        // Counted with the 160 above, endTick + 30 ticks have now run in all and the effect is
        // still live; the single tick after this ends it.
        assertTrue(FxManager.anyActive());
        mc.tick();
        assertFalse(FxManager.anyActive());
    }

    @Test
    void filmDrivesCameraAndShakeUntilSkipped() {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        lance(true);
        assertNotNull(FxManager.camera(0f));
        // The loop runs impactTick + 2 ticks, so the impact has passed.
        for (int i = 0; i <= LANCE.impactTick + 1; i++) mc.tick();
        assertTrue(FxManager.shake() > 0, "the impact shakes the screen");
        // shake reads the flag when called, so no tick is needed for it to drop to zero.
        AstralConfig.INSTANCE.screenEffects = false;
        assertEquals(0f, FxManager.shake(), "no shake with screen effects off");

        KeyMapping.click(AstralClient.SKIP_KEY.getKey());
        mc.tick();
        assertFalse(FxManager.cinematicActive());
        assertNull(FxManager.camera(0f));
        assertTrue(FxManager.anyActive(), "skipping ends the film, not the effect");
        assertTrue(AstralConfig.INSTANCE.cinematics, "a skip does not toggle films");
    }

    @Test
    void skipWithoutFilmTogglesFilmsAndSavesConfig() throws Exception {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        KeyMapping.click(AstralClient.SKIP_KEY.getKey());
        mc.tick();
        assertFalse(AstralConfig.INSTANCE.cinematics);
        assertEquals("Strike films off", Play.overlay(Play.player()));
        String saved = Files.readString(TestHost.CONFIG.resolve("astralordnance.json"));
        assertTrue(saved.contains("\"cinematics\": false"), saved);

        lance(true);
        assertTrue(FxManager.anyActive());
        assertFalse(FxManager.cinematicActive(), "films off: the caster's effect plays without one");
    }
}
