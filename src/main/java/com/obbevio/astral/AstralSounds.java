/*
 * Registers every custom sound event the mod plays and exposes each as a static final field.
 * Registration happens as a side effect of class initialization: each field initializer calls
 * make, which registers the event, in textual order from top to bottom. AstralOrdnance calls init
 * during mod startup so that this happens while registries still accept entries. The registered id
 * is the string given to make, not the field name; in most groups the two match, in lowercase.
 */
package com.obbevio.astral;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Registers the pack's custom cues. */
public final class AstralSounds {
    /**
     * Holder of constants only; it is never instantiated.
     */
    private AstralSounds() {}

    /**
     * Each call registers immediately, so a name must not repeat: a second registration under the
     * same id would collide. A variable-range event has no fixed hearing distance; its range
     * follows the volume it is played at.
     */
    private static SoundEvent make(String name) {
        var id = AstralOrdnance.id(name);
        // registered as a variable-range event under the mod namespace
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
            SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Field initializers run in declaration order, so this is the first sound registered;
     * inserting a new constant anywhere only changes when it registers, not its id.
     */
    public static final SoundEvent GLACIER_INCOMING = make("glacier_incoming");   // very long warning air-raid
    public static final SoundEvent GLACIER_IMPACT = make("glacier_impact");       // triple cinematic hits
    public static final SoundEvent GLACIER_CRACKLE = make("glacier_crackle");     // falling shards
    /**
     * Renaming a field leaves the registered id unchanged; changing the string passed to make
     * changes the id that the resource side has to supply.
     */
    public static final SoundEvent BOMB_WHISTLE = make("bomb_whistle");           // standard bomb falling-whistle
    public static final SoundEvent HEAVY_BLAST = make("heavy_blast");             // explosion layer
    public static final SoundEvent PLANE_DRONE = make("plane_drone");             // aircraft engine while crossing
    public static final SoundEvent BEHEMOTH_ROAR = make("behemoth_roar");
    public static final SoundEvent BREATH_BEAM = make("breath_beam");
    public static final SoundEvent REAR_BLAST = make("rear_blast");
    public static final SoundEvent SAW_WHINE = make("saw_whine");
    public static final SoundEvent COSMIC_DRONE = make("cosmic_drone");
    /**
     * The UFO cues sit next to each other only by declaration order; nothing ties a group together
     * except the shared prefix.
     */
    public static final SoundEvent UFO_HUM = make("ufo_hum");                     // UFO hovering hum
    public static final SoundEvent SAUCER_WARBLE = make("saucer_warble");         // sci-fi ship engine
    public static final SoundEvent TRACTOR_BEAM = make("tractor_beam");           // lift beam
    public static final SoundEvent RAY_ZAP = make("ray_zap");                     // ray-gun discharges
    public static final SoundEvent TRIPOD_HORN = make("tripod_horn");             // war-machine horn
    public static final SoundEvent ALIEN_CHIRP = make("alien_chirp");
    public static final SoundEvent COMET_PASS = make("comet_pass");
    public static final SoundEvent SONIC_PASS = make("sonic_pass");               // sonic whoosh
    public static final SoundEvent CRYSTAL_RISE = make("crystal_rise");           // crystals erupting
    public static final SoundEvent CHORUS_SCREAM = make("chorus_scream");
    public static final SoundEvent CLOCK_TICK = make("clock_tick");
    public static final SoundEvent REWIND = make("rewind");                       // time reversing whoosh
    public static final SoundEvent PLASMA_SHOT = make("plasma_shot");
    public static final SoundEvent SEISMIC_CHARGE = make("seismic_charge");
    public static final SoundEvent ERASER_RUB = make("eraser_rub");
    public static final SoundEvent ERROR_BEEP = make("error_beep");               // denied / dud beep
    public static final SoundEvent ANIME_IMPACT = make("anime_impact");
    public static final SoundEvent KATANA_SLASH = make("katana_slash");
    /**
     * The field and id prefixes are both bh, used as they stand.
     */
    public static final SoundEvent BH_HUM = make("bh_hum");                       // black-hole sustain
    public static final SoundEvent BH_JET = make("bh_jet");                       // black-hole jets
    /**
     * The trailing comments describe the intended sound; the code itself only registers the id.
     */
    public static final SoundEvent RADIATION_BUZZ = make("radiation_buzz");       // radiation ambience
    public static final SoundEvent COSMIC_COLLIDE = make("cosmic_collide");
    public static final SoundEvent GALAXY_CRASH = make("galaxy_crash");
    public static final SoundEvent EATER_ROAR = make("eater_roar");
    public static final SoundEvent RIFT_ENTER = make("rift_enter");
    public static final SoundEvent ABYSS_DEEP = make("abyss_deep");
    public static final SoundEvent ABYSS_HEART = make("abyss_heart");             // abyss heartbeat
    public static final SoundEvent ABYSS_WAKE = make("abyss_wake");
    public static final SoundEvent ABYSS_ROAR = make("abyss_roar");
    public static final SoundEvent EMBER_LAVA = make("ember_lava");
    public static final SoundEvent EMBER_RISE = make("ember_rise");
    public static final SoundEvent EMBER_ROAR = make("ember_roar");
    public static final SoundEvent EMBER_THROW = make("ember_throw");
    public static final SoundEvent VOID_AIR = make("void_air");
    public static final SoundEvent VOID_WING = make("void_wing");
    public static final SoundEvent VOID_ROAR = make("void_roar");
    public static final SoundEvent VOID_DIVE = make("void_dive");
    public static final SoundEvent EATER_SUCK = make("eater_suck");
    public static final SoundEvent EATER_PORTAL = make("eater_portal");
    public static final SoundEvent EATER_LAUNCH = make("eater_launch");
    public static final SoundEvent SHREDDER_HUM = make("shredder_hum");
    public static final SoundEvent SHREDDER_GRIND = make("shredder_grind");
    public static final SoundEvent SHREDDER_SLAM = make("shredder_slam");
    public static final SoundEvent TITAN_HORN = make("titan_horn");
    public static final SoundEvent ROCKET_SALVO = make("rocket_salvo");
    public static final SoundEvent DARK_MATTER_DROP = make("dark_matter_drop");
    public static final SoundEvent DARK_MATTER_COLLAPSE = make("dark_matter_collapse");
    /**
     * Eight TR cues; each id path is the field name in lowercase.
     */
    public static final SoundEvent TR_TEAR = make("tr_tear");
    public static final SoundEvent TR_CLOCK = make("tr_clock");
    public static final SoundEvent TR_TICK = make("tr_tick");
    public static final SoundEvent TR_REWIND = make("tr_rewind");
    public static final SoundEvent TR_FALL = make("tr_fall");
    public static final SoundEvent TR_CRASH = make("tr_crash");
    public static final SoundEvent TR_CANNON = make("tr_cannon");
    public static final SoundEvent TR_IMPLODE = make("tr_implode");
    /**
     * Eight VR cues, named the same way as the TR group above.
     */
    public static final SoundEvent VR_QUAKE = make("vr_quake");
    public static final SoundEvent VR_RISE = make("vr_rise");
    public static final SoundEvent VR_ERUPT = make("vr_erupt");
    public static final SoundEvent VR_BOMB = make("vr_bomb");
    public static final SoundEvent VR_THUD = make("vr_thud");
    public static final SoundEvent VR_LAVA = make("vr_lava");
    public static final SoundEvent VR_COLLAPSE = make("vr_collapse");
    public static final SoundEvent VR_SUPER = make("vr_super");
    /**
     * The DOOM cues are declared in two separate runs; the second starts with DOOM_MARCH further
     * down. The split only affects registration order.
     */
    public static final SoundEvent DOOM_DESCEND = make("doom_descend");
    public static final SoundEvent DOOM_SUMMON = make("doom_summon");
    public static final SoundEvent DOOM_BOLT = make("doom_bolt");
    public static final SoundEvent DOOM_SPELL = make("doom_spell");
    public static final SoundEvent DOOM_BEAM = make("doom_beam");
    /**
     * The first HOME batch; HOME_LAUNCH onward is declared separately below.
     */
    public static final SoundEvent HOME_ARRIVE = make("home_arrive");
    public static final SoundEvent HOME_GLARE = make("home_glare");
    public static final SoundEvent HOME_BEAM = make("home_beam");
    public static final SoundEvent HOME_PASS = make("home_pass");
    public static final SoundEvent HOME_BLAST = make("home_blast");
    /**
     * The JOKER cues continue with JOKER_DECK further down.
     */
    public static final SoundEvent JOKER_MUSIC = make("joker_music");
    public static final SoundEvent JOKER_POP = make("joker_pop");
    public static final SoundEvent JOKER_LAUGH = make("joker_laugh");
    public static final SoundEvent JOKER_GAS = make("joker_gas");
    public static final SoundEvent JOKER_FINALE = make("joker_finale");
    /**
     * The MAGNETO cues continue with MAGNETO_RAIL further down.
     */
    public static final SoundEvent MAGNETO_FIELD = make("magneto_field");
    public static final SoundEvent MAGNETO_TEAR = make("magneto_tear");
    public static final SoundEvent MAGNETO_RING = make("magneto_ring");
    public static final SoundEvent MAGNETO_HURL = make("magneto_hurl");
    public static final SoundEvent MAGNETO_CRUSH = make("magneto_crush");
    /**
     * The THANOS cues continue with THANOS_PORTAL further down.
     */
    public static final SoundEvent THANOS_STRIDE = make("thanos_stride");
    public static final SoundEvent THANOS_SHARD = make("thanos_shard");
    public static final SoundEvent THANOS_SNAP = make("thanos_snap");
    public static final SoundEvent THANOS_ASH = make("thanos_ash");
    public static final SoundEvent THANOS_EMERGE = make("thanos_emerge");
    /**
     * Continuation of the HOME group; these ids follow the same lowercase naming as the fields.
     */
    public static final SoundEvent HOME_LAUNCH = make("home_launch");
    public static final SoundEvent HOME_DIVE = make("home_dive");
    public static final SoundEvent HOME_CRATER = make("home_crater");
    public static final SoundEvent HOME_SWEEP = make("home_sweep");
    /**
     * Second DOOM run; together with the earlier run the group has eleven cues.
     */
    public static final SoundEvent DOOM_MARCH = make("doom_march");
    public static final SoundEvent DOOM_VOLLEY = make("doom_volley");
    public static final SoundEvent DOOM_SIGIL = make("doom_sigil");
    public static final SoundEvent DOOM_ARCANE = make("doom_arcane");
    public static final SoundEvent DOOM_CATACLYSM = make("doom_cataclysm");
    public static final SoundEvent DOOM_THRONE = make("doom_throne");
    /**
     * Second JOKER run.
     */
    public static final SoundEvent JOKER_DECK = make("joker_deck");
    public static final SoundEvent JOKER_FAIR = make("joker_fair");
    public static final SoundEvent JOKER_WHEEL = make("joker_wheel");
    public static final SoundEvent JOKER_HAHA = make("joker_haha");
    /**
     * Second MAGNETO run.
     */
    public static final SoundEvent MAGNETO_RAIL = make("magneto_rail");
    public static final SoundEvent MAGNETO_LASH = make("magneto_lash");
    public static final SoundEvent MAGNETO_STORM = make("magneto_storm");
    public static final SoundEvent MAGNETO_ANVIL = make("magneto_anvil");
    public static final SoundEvent MAGNETO_FLIP = make("magneto_flip");
    public static final SoundEvent MAGNETO_SATELLITE = make("magneto_satellite");
    /**
     * Second THANOS run, and the last named group before the pitch table.
     */
    public static final SoundEvent THANOS_PORTAL = make("thanos_portal");
    public static final SoundEvent THANOS_REWIND = make("thanos_rewind");
    public static final SoundEvent THANOS_MOON = make("thanos_moon");
    public static final SoundEvent THANOS_SPLIT = make("thanos_split");
    public static final SoundEvent THANOS_BOLT = make("thanos_bolt");
    public static final SoundEvent THANOS_COLLAPSE = make("thanos_collapse");
    public static final SoundEvent THANOS_DAWN = make("thanos_dawn");

    /** Pitch steps within one octave. */
    public static final float[] PORTAL_PITCHES = {1.0f, 1.122f, 1.26f, 1.498f, 1.682f, 2.0f};

    // --- araz ---
    public static final SoundEvent ARAZ_GLITCH = make("araz_glitch");
    /**
     * In this group the field names and the id paths differ; code refers to the field and the
     * registry holds the path string, so both must be kept as they are.
     */
    public static final SoundEvent ARAZ_STARE = make("araz_bakis");
    public static final SoundEvent ARAZ_MURMUR = make("araz_mirilti");
    public static final SoundEvent ARAZ_HUNT = make("araz_av");
    public static final SoundEvent ARAZ_SCREAM = make("araz_jumpscare");
    public static final SoundEvent ARAZ_GIGGLE = make("araz_kikirdama");
    public static final SoundEvent ARAZ_VANISH = make("araz_kaybolma");

    /**
     * The empty body is intended: any static access triggers class initialization, and this method
     * gives startup code a call that does only that.
     */
    public static void init() {} // triggers the static registrations above
}
