/*
 * Registers the mod's content and hooks at startup. onInitialize loads the config first, forces
 * sound registration, registers the network payload types, the two items and a creative tab, then
 * connects the weapon-selection receiver, the per-level tick and the server start/stop events.
 * Registration runs once, on the loader's init call, and the order matters: the item fields stay
 * null until this method assigns them.
 */
package com.obbevio.astral;

import com.obbevio.astral.strike.StrikeManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AstralOrdnance implements ModInitializer {
    public static final String MOD_ID = "astralordnance";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Every mod-owned id (items, the creative tab, sound events) is built here, so all of them
     * share the astralordnance namespace.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Identifier in the vanilla namespace. */
    public static Identifier vanilla(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /**
     * The same key is used both for the registry entry and for the Item.Properties id, so the two
     * always agree.
     */
    private static ResourceKey<Item> itemKey(String path) {
        return ResourceKey.create(Registries.ITEM, id(path));
    }

    /**
     * Both items are null until onInitialize runs; the creative tab's icon and item lambdas read
     * them later, after they have been assigned.
     */
    public static Item STELLAR_REMOTE;
    public static Item STELLAR_CORE;

    @Override
    public void onInitialize() {
        // Loading may write the config file back and also reloads custom weapons, so everything
        // registered after this sees the loaded values.
        AstralConfig.load();                          // load knobs first
        // init has an empty body; calling it forces AstralSounds to initialize, so every sound
        // event registers now, during mod init, rather than on first use.
        AstralSounds.init();                          // register all sound events

        // Payloads.
        PayloadTypeRegistry.clientboundPlay().register(FxPayload.TYPE, FxPayload.CODEC);
        // The selection payload type has to be registered before the global receiver for it is set
        // up further down.
        PayloadTypeRegistry.serverboundPlay().register(SelectPayload.TYPE, SelectPayload.CODEC);

        // Items.
        ResourceKey<Item> coreKey = itemKey("stellar_core");
        // The stellar core is a plain rare item with no behaviour of its own.
        STELLAR_CORE = Registry.register(BuiltInRegistries.ITEM, coreKey,
            new Item(new Item.Properties().setId(coreKey).rarity(Rarity.RARE)));
        ResourceKey<Item> remoteKey = itemKey("stellar_remote");
        STELLAR_REMOTE = Registry.register(BuiltInRegistries.ITEM, remoteKey, new RemoteItem(remoteKey));

        // Creative tab with the two items.
        CreativeModeTab tab = FabricCreativeModeTab.builder()
            .title(Component.translatable("itemGroup.astralordnance"))
            .icon(() -> new ItemStack(STELLAR_REMOTE))
            .displayItems((params, out) -> {
                // The order of these accept calls is the order the items appear in the tab.
                out.accept(STELLAR_REMOTE);
                out.accept(STELLAR_CORE);
            })
            .build();
        // The tab is registered under the mod namespace with the path main.
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("main"), tab);

        // Weapon selection sent by the client, applied to the held remote on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(SelectPayload.TYPE, (payload, ctx) ->
            ctx.server().execute(() -> RemoteItem.selectHeld(ctx.player(), payload.weapon())));

        // The strike timeline + terrain clearing.
        ServerTickEvents.END_LEVEL_TICK.register(StrikeManager::tick);

        // Reload custom weapons when a server starts.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> CustomWeapons.reload());

        // Clear strike state once the server has stopped.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> StrikeManager.clear());
    }
}
