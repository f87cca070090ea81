/*
 * Checks the mod's two entry points by what they leave behind once a world is open: the registered
 * items and the creative tab, the server's receiver for weapon selections, the client's key
 * mappings, the receiver that starts effects, the HUD caption, and the crosshair that hides during
 * a film and returns after disconnect.
 */
package com.obbevio.astral;

import static org.junit.jupiter.api.Assertions.*;

import com.obbevio.astral.client.FxManager;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What the two entry points set up, seen through what it does. */
class StartTest {

    @Test
    void serverStartRegistersItemsTabAndSelectReceiver() {
        MinecraftServer server = TestHost.world();
        assertInstanceOf(RemoteItem.class, BuiltInRegistries.ITEM.getValue(AstralOrdnance.id("stellar_remote")));
        assertSame(AstralOrdnance.STELLAR_CORE, BuiltInRegistries.ITEM.getValue(AstralOrdnance.id("stellar_core")));
        // The tab's display items must be exactly the remote then the core, in that order.
        List<ItemStack> tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(AstralOrdnance.id("main")).getDisplayItems();
        assertEquals(List.of(AstralOrdnance.STELLAR_REMOTE, AstralOrdnance.STELLAR_CORE),
                tab.stream().map(ItemStack::getItem).toList());

        ServerPlayer p = Play.player();
        // The remote starts with no selection, so Comet can only come from the payload.
        ItemStack remote = Play.holdRemote(p, -1);
        ClientPlayNetworking.send(new SelectPayload(WeaponType.COMET.ordinal()));
        // The receiver acts on the server, so the selection is only visible after a server tick.
        server.tickServer();
        assertEquals(WeaponType.COMET, RemoteItem.selected(remote));
        assertEquals("Selected: Comet", Play.overlay(p));
    }

    @Test
    void clientStartWiresKeysEffectsHudAndDisconnect() {
        TestHost.world();
        Minecraft mc = Minecraft.getInstance();
        List<String> keys = KeyMappingHelper.registered().stream().map(KeyMapping::getName).toList();
        assertTrue(keys.containsAll(List.of("key.astralordnance.skip", "key.astralordnance.menu")), keys.toString());

        // The caster flag is true, so this effect should also start the film.
        ServerPlayNetworking.send(Play.player(), new FxPayload(WeaponType.ORBITAL_LANCE,
                new Vec3(0.5, 65, 20.5), new Vec3(0, 0, 1), 7L, 1f, true));
        assertTrue(FxManager.cinematicActive(), "the FX receiver started the caster's film");
        // Five client ticks advance the film before a frame is rendered and inspected.
        for (int i = 0; i < 5; i++) mc.tick();
        Minecraft.Frame frame = mc.render(0f, 0, 0);
        assertTrue(frame.world().submits() > 0, "the level render drew the effect");
        assertTrue(frame.gui().texts().contains("Orbital Lance"), "the HUD layer captions the film");

        // A 960 by 540 canvas at GUI scale 2; fills counts what the crosshair element draws into
        // it.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(960, 540, 2);
        HudElementRegistry.get(VanillaHudElements.CROSSHAIR).extractRenderState(g, mc.getDeltaTracker());
        assertEquals(0, g.fills(), "the crosshair hides during a film");

        mc.disconnect();
        assertFalse(FxManager.anyActive(), "leaving the world drops the effects");
        // The same canvas is drawn into again after the disconnect.
        HudElementRegistry.get(VanillaHudElements.CROSSHAIR).extractRenderState(g, mc.getDeltaTracker());
        assertTrue(g.fills() > 0, "and the crosshair comes back");
    }
}
