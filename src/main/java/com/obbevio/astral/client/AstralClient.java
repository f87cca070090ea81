/*
 * Client-side setup that connects the strike visual effects, two key bindings and film-time HUD
 * hiding to Fabric's client events. Effect payloads from the server are turned into StrikeFx
 * objects by create and handed to FxManager on the client thread. FxManager is then advanced at
 * the end of every tick, drawn through a level-render callback and a HUD element, and cleared on
 * disconnect. Its cinematic state is shared by the key handlers and the wrapped vanilla HUD
 * elements, which all read it to decide what to do. The two key mappings are static fields filled
 * during initialisation and read by the tick callback, so they are null until onInitializeClient
 * has run.
 */
package com.obbevio.astral.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralOrdnance;
import com.obbevio.astral.CustomWeapons;
import com.obbevio.astral.FxPayload;
import com.obbevio.astral.RemoteItem;
import com.obbevio.astral.client.fx.AbductFx;
import com.obbevio.astral.client.fx.AbyssFx;
import com.obbevio.astral.client.fx.AlignFx;
import com.obbevio.astral.client.fx.AnniFx;
import com.obbevio.astral.client.fx.AnvilFx;
import com.obbevio.astral.client.fx.ArazFx;
import com.obbevio.astral.client.fx.ArrowStormFx;
import com.obbevio.astral.client.fx.AtomFx;
import com.obbevio.astral.client.fx.BarrageFx;
import com.obbevio.astral.client.fx.BehemothFx;
import com.obbevio.astral.client.fx.BeltFx;
import com.obbevio.astral.client.fx.BlackHoleJetFx;
import com.obbevio.astral.client.fx.BladeFx;
import com.obbevio.astral.client.fx.BloomFx;
import com.obbevio.astral.client.fx.BlueGiantFx;
import com.obbevio.astral.client.fx.BlurFx;
import com.obbevio.astral.client.fx.BoulderFx;
import com.obbevio.astral.client.fx.BreakFx;
import com.obbevio.astral.client.fx.BruteFx;
import com.obbevio.astral.client.fx.BusterFx;
import com.obbevio.astral.client.fx.CarpetFx;
import com.obbevio.astral.client.fx.CelestialFx;
import com.obbevio.astral.client.fx.ChorusFx;
import com.obbevio.astral.client.fx.CinderFx;
import com.obbevio.astral.client.fx.ClashFx;
import com.obbevio.astral.client.fx.ColossusFx;
import com.obbevio.astral.client.fx.CometFx;
import com.obbevio.astral.client.fx.CreeperFx;
import com.obbevio.astral.client.fx.CropFx;
import com.obbevio.astral.client.fx.DarkMatterFx;
import com.obbevio.astral.client.fx.DecimateFx;
import com.obbevio.astral.client.fx.DieFx;
import com.obbevio.astral.client.fx.DreadFx;
import com.obbevio.astral.client.fx.DrumFx;
import com.obbevio.astral.client.fx.EclipseFx;
import com.obbevio.astral.client.fx.EmberFx;
import com.obbevio.astral.client.fx.EyeFx;
import com.obbevio.astral.client.fx.FinalCutFx;
import com.obbevio.astral.client.fx.FissionFx;
import com.obbevio.astral.client.fx.FissureFx;
import com.obbevio.astral.client.fx.FleetFx;
import com.obbevio.astral.client.fx.FuseRingsFx;
import com.obbevio.astral.client.fx.GalacticBeamFx;
import com.obbevio.astral.client.fx.GalaxyCollisionFx;
import com.obbevio.astral.client.fx.GalaxyFx;
import com.obbevio.astral.client.fx.GammaFx;
import com.obbevio.astral.client.fx.GhastFx;
import com.obbevio.astral.client.fx.GiantFx;
import com.obbevio.astral.client.fx.GlacierFx;
import com.obbevio.astral.client.fx.GlitchFx;
import com.obbevio.astral.client.fx.GolemFx;
import com.obbevio.astral.client.fx.GravityFx;
import com.obbevio.astral.client.fx.GravityShredderFx;
import com.obbevio.astral.client.fx.GunshipFx;
import com.obbevio.astral.client.fx.HaloFx;
import com.obbevio.astral.client.fx.HellgateFx;
import com.obbevio.astral.client.fx.IceAgeFx;
import com.obbevio.astral.client.fx.IdolFx;
import com.obbevio.astral.client.fx.IronTyrantFx;
import com.obbevio.astral.client.fx.JaegerFx;
import com.obbevio.astral.client.fx.JesterFx;
import com.obbevio.astral.client.fx.JupiterfallFx;
import com.obbevio.astral.client.fx.KrakenFx;
import com.obbevio.astral.client.fx.LanceFx;
import com.obbevio.astral.client.fx.LandFx;
import com.obbevio.astral.client.fx.LatticeFx;
import com.obbevio.astral.client.fx.LeviathanFx;
import com.obbevio.astral.client.fx.MagnetarFx;
import com.obbevio.astral.client.fx.MarsfallFx;
import com.obbevio.astral.client.fx.MirrorFx;
import com.obbevio.astral.client.fx.MoonFx;
import com.obbevio.astral.client.fx.MoonfallFx;
import com.obbevio.astral.client.fx.MothFx;
import com.obbevio.astral.client.fx.MothershipFx;
import com.obbevio.astral.client.fx.MultiverseFx;
import com.obbevio.astral.client.fx.OrbFx;
import com.obbevio.astral.client.fx.OrreryFx;
import com.obbevio.astral.client.fx.OtherworldFx;
import com.obbevio.astral.client.fx.PandoraFx;
import com.obbevio.astral.client.fx.PatriotFx;
import com.obbevio.astral.client.fx.PhoenixFx;
import com.obbevio.astral.client.fx.PierceFx;
import com.obbevio.astral.client.fx.PlanetEaterFx;
import com.obbevio.astral.client.fx.PrismFx;
import com.obbevio.astral.client.fx.PunchFx;
import com.obbevio.astral.client.fx.RailFx;
import com.obbevio.astral.client.fx.RedSkyFx;
import com.obbevio.astral.client.fx.RingSawFx;
import com.obbevio.astral.client.fx.RodsFx;
import com.obbevio.astral.client.fx.RootFx;
import com.obbevio.astral.client.fx.SaturnfallFx;
import com.obbevio.astral.client.fx.SeismicFx;
import com.obbevio.astral.client.fx.SerpentFx;
import com.obbevio.astral.client.fx.SevenStarsFx;
import com.obbevio.astral.client.fx.SingularityFx;
import com.obbevio.astral.client.fx.SkyFatherFx;
import com.obbevio.astral.client.fx.SkyWolfFx;
import com.obbevio.astral.client.fx.SkyrailFx;
import com.obbevio.astral.client.fx.SlingFx;
import com.obbevio.astral.client.fx.StarfallFx;
import com.obbevio.astral.client.fx.StompFx;
import com.obbevio.astral.client.fx.SunFx;
import com.obbevio.astral.client.fx.SunShardFx;
import com.obbevio.astral.client.fx.SunfireFx;
import com.obbevio.astral.client.fx.SunkillerFx;
import com.obbevio.astral.client.fx.SupernovaFx;
import com.obbevio.astral.client.fx.SwarmFx;
import com.obbevio.astral.client.fx.TempestFx;
import com.obbevio.astral.client.fx.TimeBombFx;
import com.obbevio.astral.client.fx.TimeRiftFx;
import com.obbevio.astral.client.fx.TntFx;
import com.obbevio.astral.client.fx.TornadoFx;
import com.obbevio.astral.client.fx.TradeFx;
import com.obbevio.astral.client.fx.TrainFx;
import com.obbevio.astral.client.fx.TripodFx;
import com.obbevio.astral.client.fx.TsunamiFx;
import com.obbevio.astral.client.fx.UprootFx;
import com.obbevio.astral.client.fx.ValkyrieFx;
import com.obbevio.astral.client.fx.VisitorFx;
import com.obbevio.astral.client.fx.VoidConquerorFx;
import com.obbevio.astral.client.fx.VoidHeraldFx;
import com.obbevio.astral.client.fx.VolcanoFx;
import com.obbevio.astral.client.fx.VolcanoRingFx;
import com.obbevio.astral.client.fx.WarTitanFx;
import com.obbevio.astral.client.fx.WardenFx;
import com.obbevio.astral.client.fx.WhiteEyesFx;
import com.obbevio.astral.client.fx.WitherFx;
import com.obbevio.astral.client.fx.WolfPackFx;
import com.obbevio.astral.client.fx.WorldTreeFx;
import com.obbevio.astral.client.fx.WyrmFx;
import com.obbevio.astral.client.fx.XenoFx;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Fabric client entry point: onInitializeClient does all the registration and create is the only
 * other method. The two key mappings are the only state kept here; effect state lives in
 * FxManager.
 */
public class AstralClient implements ClientModInitializer {
    /**
     * Set once in onInitializeClient and null before it; polled each tick, where a press skips the
     * running film or, when there is nothing to skip, flips the films setting.
     */
    public static KeyMapping SKIP_KEY;
    /**
     * Also assigned in onInitializeClient; each press opens the weapon screen for a remote held in
     * either hand.
     */
    public static KeyMapping MENU_KEY;

    // Vanilla HUD elements hidden while a film plays.
    private static final List<Identifier> HIDDEN_IN_FILM = List.of(
            VanillaHudElements.CROSSHAIR, VanillaHudElements.HOTBAR, VanillaHudElements.ARMOR_BAR,
            VanillaHudElements.HEALTH_BAR, VanillaHudElements.FOOD_BAR, VanillaHudElements.AIR_BAR,
            VanillaHudElements.MOUNT_HEALTH, VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL,
            VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.MOB_EFFECTS, VanillaHudElements.BOSS_BAR,
            VanillaHudElements.SCOREBOARD, VanillaHudElements.OVERLAY_MESSAGE, VanillaHudElements.MISC_OVERLAYS);

    /**
     * Fabric calls this once when the client starts, and each registration below lasts for the
     * whole session, so a second call would register the receiver, tick handler and HUD wrappers
     * twice.
     */
    @Override
    public void onInitializeClient() {
        // Installs the hook that RemoteItem calls to show the menu; it builds a WeaponScreen from
        // the stack's index, the same way the menu key does below, so both routes open an
        // identical screen.
        RemoteItem.MENU_OPENER = stack -> Minecraft.getInstance().setScreenAndShow(new WeaponScreen(RemoteItem.index(stack)));
        // A supplier rather than a fixed value, so it is asked each time MenuView needs it and
        // answers true only while an integrated singleplayer server exists at that moment.
        MenuView.HOST = () -> Minecraft.getInstance().hasSingleplayerServer();

        // Both key mappings are registered under this one category, named through
        // AstralOrdnance.id, so they are listed together in the controls screen.
        KeyMapping.Category category = KeyMapping.Category.register(AstralOrdnance.id("main"));
        // The number is the default keyboard code, which players can rebind; the rest of this
        // class reads the mapping only through consumeClick, so nothing here depends on that
        // value.
        SKIP_KEY = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.astralordnance.skip", InputConstants.Type.KEYBOARD, 13, category));
        // Registered the same way as SKIP_KEY, with its own translation key and default code.
        MENU_KEY = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.astralordnance.menu", InputConstants.Type.KEYBOARD, 11, category));

        // Each FxPayload is turned into a StrikeFx by create and started inside
        // context.client().execute, which runs the work on the client thread, the same thread that
        // runs the tick callback below, so starting an effect does not race with FxManager.tick.
        ClientPlayNetworking.registerGlobalReceiver(FxPayload.TYPE,
                (payload, context) -> context.client().execute(() -> FxManager.start(create(payload))));

        // Runs after every client tick, including while no world is loaded, so each step below
        // must cope with a null player or level.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Effects advance before the key loops, so cinematicActive and skip below see
            // FxManager's state after this tick's step.
            FxManager.tick();
            // Called every tick with whether a level is loaded and with FuelPen.lang(), so it also
            // runs on menu screens, where the flag is false.
            CustomWeapons.clientTick(client.level != null, FuelPen.lang());
            // Opens the weapon menu for a remote held in either hand.
            while (MENU_KEY.consumeClick()) {
                // A press made with no player or during a film is still consumed by the loop
                // condition and then dropped, so it cannot open the menu later when the film ends.
                if (client.player == null || FxManager.cinematicActive()) continue;
                // Stays null when neither hand holds a RemoteItem, which is what routes the press
                // to the hint message.
                ItemStack remote = null;
                // values() yields the main hand before the off hand, and the null check below
                // keeps the first match, so with a remote in both hands the main-hand one is used.
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack held = client.player.getItemInHand(hand);
                    // An empty hand gives an empty stack whose item is air, not a RemoteItem, so
                    // it never matches.
                    if (remote == null && held.getItem() instanceof RemoteItem) remote = held;
                }
                // Example: main hand empty and a remote in the off hand; the scan leaves remote as
                // the off-hand stack and the screen opens for that stack's index, skipping the
                // message.
                if (remote != null) {
                    client.setScreenAndShow(new WeaponScreen(RemoteItem.index(remote)));
                    // continue skips the hint and lets the loop drain any further queued presses;
                    // a second press in the same tick builds the screen again.
                    continue;
                }
                // Reached only when a player exists, no film is running and neither hand has a
                // remote; the hint is shown on the overlay line above the hotbar, not in chat.
                client.player.sendOverlayMessage(Component.translatable("message.astralordnance.need_remote")
                        .withStyle(ChatFormatting.GRAY));
            }
            // Like the menu loop this drains every press queued since the last tick, so two
            // presses in one tick with no film running toggle twice and leave the setting where it
            // started.
            while (SKIP_KEY.consumeClick()) {
                // While a film plays the key skips it; otherwise it toggles films on or off
                if (!FxManager.skip() && client.player != null) {
                    // The flag is flipped on the shared config instance, so anything reading
                    // AstralConfig.INSTANCE.cinematics sees the new value immediately.
                    AstralConfig.INSTANCE.cinematics = !AstralConfig.INSTANCE.cinematics;
                    // Saved on every toggle so the choice survives a restart.
                    AstralConfig.save();
                    // The message is chosen from the value after the flip: films off before the
                    // press means films_on is shown.
                    client.player.sendOverlayMessage(Component.translatable(AstralConfig.INSTANCE.cinematics
                            ? "message.astralordnance.films_on" : "message.astralordnance.films_off")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        });

        // FxManager.render is registered for the level render pass, so effect geometry is
        // submitted together with the world rather than drawn on the HUD.
        LevelRenderEvents.COLLECT_SUBMITS.register(FxManager::render);

        // Added last, so the effect HUD is drawn after, and therefore over, the vanilla elements,
        // and it stays drawn during a film while the wrapped elements below are hidden.
        HudElementRegistry.addLast(AstralOrdnance.id("fx"), FxManager::hud);
        // Wrap each listed element so it only draws outside films
        for (Identifier hidden : HIDDEN_IN_FILM) {
            // replaceElement passes in the element currently registered and installs the returned
            // one, so the wrapper keeps a reference to the original and delegates to it; elements
            // not in HIDDEN_IN_FILM are left untouched.
            HudElementRegistry.replaceElement(hidden, original -> (graphics, tickDeltaManager) -> {
                // The check runs on every draw rather than once, so the hidden elements reappear
                // on the first frame after cinematicActive turns false, with no separate restore
                // step.
                if (!FxManager.cinematicActive()) original.extractRenderState(graphics, tickDeltaManager);
            });
        }

        // Dropping all effects on disconnect stops a running film, and the HUD hiding tied to it,
        // from carrying over into the next world or server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FxManager.clear());
    }

    /**
     * Maps the payload's weapon to its effect class; every case passes target, dir, seed, power
     * and caster unchanged and in that order, and the StrikeFx returned is what the network
     * receiver hands to FxManager.start.
     */
    private static StrikeFx create(FxPayload payload) {
        // The switch expression has no default branch, so Java requires a case for every weapon
        // constant: a new constant does not compile until it gets a case here, and a null weapon
        // throws NullPointerException.
        return switch (payload.weapon()) {
            // All the single-class cases follow this shape; only the class being constructed
            // changes between them.
            case ORBITAL_LANCE -> new LanceFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case RIFT_BARRAGE -> new BarrageFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SINGULARITY -> new SingularityFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case STARFALL -> new StarfallFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VOID_RAIL -> new RailFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SUNFIRE -> new SunfireFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BLACK_MOON -> new MoonFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case HELLGATE -> new HellgateFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WITHER -> new WitherFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            // Class names do not always follow the constant names, as here and with BORROWED_LAND
            // to LandFx, so find an effect by its case label rather than by guessing its class.
            case SONIC_BOOM -> new WardenFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BORROWED_LAND -> new LandFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MEGA_TNT -> new TntFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case RING_SAW -> new RingSawFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ALIGNMENT -> new AlignFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ORRERY -> new OrreryFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WORLD_BREAKER -> new BreakFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case COMET -> new CometFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ECLIPSE -> new EclipseFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MOONFALL -> new MoonfallFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ASTEROID_BELT -> new BeltFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ABDUCTION -> new AbductFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MOTHERSHIP -> new MothershipFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SAUCER_SWARM -> new FleetFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TRIPOD -> new TripodFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case CROP_CIRCLE -> new CropFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case XENOFORM -> new XenoFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VISITOR -> new VisitorFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case STAR_COLOSSUS -> new ColossusFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case CINDER -> new CinderFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case QUAD_BRUTE -> new BruteFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case PRISM_KNIGHT -> new PrismFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BLUR -> new BlurFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BOULDERBACK -> new BoulderFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case FROST_MOTH -> new MothFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case CHORUS -> new ChorusFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MACHINE_BLOOM -> new BloomFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case THORNROOT -> new RootFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case METEOR_PUNCH -> new PunchFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WORLD_PIERCER -> new PierceFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case CLASH -> new ClashFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TIME_BOMB -> new TimeBombFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case JAEGER -> new JaegerFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SEISMIC_CHARGE -> new SeismicFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BLUE_SCREEN -> new GlitchFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case FISSION -> new FissionFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case CELESTIAL -> new CelestialFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case RED_SKY -> new RedSkyFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case FINAL_CUT -> new FinalCutFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case HEAVENS_DRUM -> new DrumFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BLUE_GIANT -> new BlueGiantFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ABYSS -> new AbyssFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case EMBER_THRONE -> new EmberFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VOID_HERALD -> new VoidHeraldFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case FUSE_RINGS -> new FuseRingsFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ARROW_STORM -> new ArrowStormFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case UPROOT -> new UprootFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WOLF_PACK -> new WolfPackFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MARSFALL -> new MarsfallFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case JUPITERFALL -> new JupiterfallFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SATURNFALL -> new SaturnfallFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SKYRAIL -> new SkyrailFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GALAXY -> new GalaxyFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            // WarTitanFx also takes payload.weapon() as its first argument; this one class serves
            // WAR_TITAN, TITAN_LEGION, STORM_TITAN, SIEGE_TITAN and TITAN_DROP, and that leading
            // argument is the only input that differs between those cases here.
            case WAR_TITAN -> new WarTitanFx(payload.weapon(), payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SUNKILLER -> new SunkillerFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            // Same constructor call as WAR_TITAN; only the weapon value it passes is different.
            case TITAN_LEGION -> new WarTitanFx(payload.weapon(), payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case STORM_TITAN -> new WarTitanFx(payload.weapon(), payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SIEGE_TITAN -> new WarTitanFx(payload.weapon(), payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GALACTIC_BEAM -> new GalacticBeamFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SEVEN_STARS -> new SevenStarsFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GALAXY_COLLISION -> new GalaxyCollisionFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BLACK_HOLE_JET -> new BlackHoleJetFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case PLANET_EATER -> new PlanetEaterFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GRAVITY_SHREDDER -> new GravityShredderFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case DARK_MATTER -> new DarkMatterFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MULTIVERSE_JUDGMENT -> new MultiverseFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            // TITAN_DROP sits apart from the other WarTitanFx cases but is built in exactly the
            // same way.
            case TITAN_DROP -> new WarTitanFx(payload.weapon(), payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case OTHERWORLD_SALVO -> new OtherworldFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WORLD_SERPENT -> new SerpentFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case PHOENIX -> new PhoenixFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case PANDORA_BOX -> new PandoraFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WORLD_TREE -> new WorldTreeFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SKY_FATHER -> new SkyFatherFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GAMMA_BURST -> new GammaFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MIRROR_WORLD -> new MirrorFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TIME_RIFT -> new TimeRiftFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case KRAKEN -> new KrakenFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SKY_WOLF -> new SkyWolfFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VALKYRIES -> new ValkyrieFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SUN_SHARD -> new SunShardFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ICE_AGE -> new IceAgeFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VOLCANO_RING -> new VolcanoRingFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case IRON_TYRANT -> new IronTyrantFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case PATRIOT -> new PatriotFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case JESTER -> new JesterFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MAGNETAR -> new MagnetarFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VOID_CONQUEROR -> new VoidConquerorFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BEHEMOTH -> new BehemothFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ARAZ -> new ArazFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TRADE_OFFER -> new TradeFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case COLOSSAL_CREEPER -> new CreeperFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GHAST_BARRAGE -> new GhastFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case IRON_COLOSSUS -> new GolemFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SLINGSHOT -> new SlingFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case STONE_IDOL -> new IdolFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GUNSHIP -> new GunshipFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case LEVIATHAN -> new LeviathanFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ANVIL_RAIN -> new AnvilFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case LITTLE_SUN -> new SunFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GHOST_TRAIN -> new TrainFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case CHAOS_DIE -> new DieFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TSUNAMI -> new TsunamiFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TORNADO -> new TornadoFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GRAVITY_WELL -> new GravityFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BUNKER_BUSTER -> new BusterFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case HALO -> new HaloFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GREY_SWARM -> new SwarmFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TITAN_STOMP -> new StompFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            // One label covers two constants; GiantFx receives the weapon first like WarTitanFx,
            // and that value is the only difference between the hammer and blade calls.
            case TITAN_HAMMER, TITAN_BLADE -> new GiantFx(payload.weapon(), payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WYRM -> new WyrmFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case LATTICE -> new LatticeFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case VOLCANO -> new VolcanoFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case BLADE_RAIN -> new BladeFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case FISSURE -> new FissureFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case MUSHROOM_CLOUD -> new AtomFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ANNIHILATION -> new AnniFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case NOVA_ORB -> new OrbFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case KINETIC_RODS -> new RodsFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case GLACIER -> new GlacierFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case TEMPEST -> new TempestFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case WHITE_EYES -> new WhiteEyesFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case SUPERNOVA -> new SupernovaFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case DREADNOUGHT -> new DreadFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case ALL_SEEING_EYE -> new EyeFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            case DECIMATE -> new DecimateFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
            // Matching on enum labels does not depend on case order, so a new case can go anywhere
            // in this switch.
            case CARPET_BOMBING -> new CarpetFx(payload.target(), payload.dir(), payload.seed(), payload.power(), payload.caster());
        };
    }
}
