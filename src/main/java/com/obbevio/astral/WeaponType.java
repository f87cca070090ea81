/*
 * Defines a fixed table of named weapon kinds, each carrying a lowercase string id, two tick
 * values, a cooldown in ticks, a range and a colour. All data sits in the enum constants and the
 * public final fields, so every value is set once at class load and read directly by callers.
 * byOrdinal turns an integer back into a constant, clamping rather than failing on bad input,
 * which makes declaration order part of the lookup contract.
 */
package com.obbevio.astral;

/**
 * Ordinals follow declaration order, so inserting or reordering constants changes which weapon
 * byOrdinal returns for an existing number; appending after VOID_CONQUEROR keeps all earlier
 * ordinals stable.
 */
public enum WeaponType {
    /**
     * Arguments map positionally to id, impactTick, endTick, cooldownTicks, range, color. In every
     * constant shown, id is the constant's name in lower case, and impactTick is below endTick,
     * which is below cooldownTicks; for example ORBITAL_LANCE gives 150 < 250 < 900.
     */
    ORBITAL_LANCE("orbital_lance", 150, 250, 900, 200, 0x66E0FF),
    RIFT_BARRAGE("rift_barrage", 60, 280, 900, 200, 0xB45CFF),
    /**
     * SINGULARITY uses a range of 160 instead of the 200 that most constants use.
     */
    SINGULARITY("singularity", 40, 250, 1200, 160, 0xFF8A2A),
    STARFALL("starfall", 160, 270, 1200, 200, 0xFF5A1E),
    /**
     * VOID_RAIL is the only constant with a range of 0.
     */
    VOID_RAIL("void_rail", 70, 160, 700, 0, 0x8C4BFF),
    SUNFIRE("sunfire", 130, 260, 900, 200, 0xFFD23C),
    BLACK_MOON("black_moon", 190, 320, 1800, 200, 0xFF2A4A),
    TITAN_HAMMER("titan_hammer", 130, 240, 1200, 200, 0xFFB03C),
    TITAN_BLADE("titan_blade", 130, 240, 1200, 200, 0x7FD8FF),
    HELLGATE("hellgate", 60, 310, 1500, 200, 0xFF3A1E),
    NOVA_ORB("nova_orb", 110, 200, 900, 200, 0x5CFF7A),
    TEMPEST("tempest", 50, 300, 1200, 200, 0x9FC8FF),
    GLACIER("glacier", 120, 260, 1200, 200, 0x9FE8FF),
    KINETIC_RODS("kinetic_rods", 150, 250, 1200, 200, 0xFFC27A),
    SUPERNOVA("supernova", 200, 340, 2400, 200, 0xFFE2A8),
    WHITE_EYES("white_eyes", 150, 270, 1800, 200, 0xFFFFFF),
    ALL_SEEING_EYE("all_seeing_eye", 110, 315, 1800, 200, 0xFFE14A),
    DREADNOUGHT("dreadnought", 90, 355, 1800, 200, 0x7FB4FF),
    MUSHROOM_CLOUD("mushroom_cloud", 60, 430, 3000, 200, 0xFFB45A),
    ANNIHILATION("annihilation", 80, 270, 2400, 200, 0xDCE8FF),
    CARPET_BOMBING("carpet_bombing", 70, 240, 1200, 200, 0xFF8A3C),
    DECIMATE("decimate", 90, 200, 2400, 200, 0xFFD98A),
    BLADE_RAIN("blade_rain", 70, 240, 1200, 200, 0xFFD86A),
    FISSURE("fissure", 50, 220, 1200, 200, 0xFF6A2A),
    TSUNAMI("tsunami", 60, 260, 1500, 200, 0x4AA8FF),
    TORNADO("tornado", 40, 320, 1500, 200, 0xC8CCD8),
    GRAVITY_WELL("gravity_well", 40, 200, 1500, 200, 0xB07CFF),
    BUNKER_BUSTER("bunker_buster", 70, 200, 1200, 200, 0xFFB03C),
    HALO("halo", 80, 260, 1500, 200, 0x7FFFE0),
    GREY_SWARM("grey_swarm", 40, 300, 1800, 200, 0xA8B0B8),
    TITAN_STOMP("titan_stomp", 110, 220, 1200, 200, 0xFFB03C),
    WYRM("wyrm", 80, 300, 1800, 200, 0xFF7A3C),
    LATTICE("lattice", 80, 200, 1500, 200, 0xFF4A6A),
    VOLCANO("volcano", 60, 360, 1800, 200, 0xFF5A1E),
    SLINGSHOT("slingshot", 110, 300, 1200, 200, 0xE8503C),
    STONE_IDOL("stone_idol", 90, 300, 1500, 200, 0xB8B0A0),
    GUNSHIP("gunship", 60, 320, 1500, 200, 0xFFC24A),
    LEVIATHAN("leviathan", 70, 300, 1800, 200, 0x5A8AB4),
    ANVIL_RAIN("anvil_rain", 60, 240, 900, 200, 0x8A8E98),
    LITTLE_SUN("little_sun", 80, 360, 1800, 200, 0xFFE27A),
    GHOST_TRAIN("ghost_train", 60, 240, 1200, 200, 0x7FE8C8),
    /**
     * CHAOS_DIE has the shortest gap between impactTick and endTick, only 20 ticks (70 to 90).
     */
    CHAOS_DIE("chaos_die", 70, 90, 900, 200, 0xFFFFFF),
    BEHEMOTH("behemoth", 110, 330, 2400, 200, 0x78D7FF),
    ARAZ("araz", 120, 250, 1800, 200, 0xE8E8F0),
    TRADE_OFFER("trade_offer", 120, 260, 1500, 200, 0x3BD16F),
    COLOSSAL_CREEPER("colossal_creeper", 120, 220, 1800, 200, 0x4CD14C),
    GHAST_BARRAGE("ghast_barrage", 80, 300, 1500, 200, 0xFF8A3C),
    IRON_COLOSSUS("iron_colossus", 100, 240, 1500, 200, 0xD8D2C4),
    WITHER("wither", 90, 300, 2100, 200, 0x6E8CFF),
    SONIC_BOOM("sonic_boom", 110, 260, 1800, 200, 0x29DFEB),
    BORROWED_LAND("borrowed_land", 80, 260, 1800, 200, 0xC050FF),
    MEGA_TNT("mega_tnt", 100, 220, 1800, 200, 0xFF4A2A),
    RING_SAW("ring_saw", 100, 250, 1800, 200, 0xE8C890),
    ALIGNMENT("alignment", 130, 260, 1800, 200, 0xFFE9B0),
    ORRERY("orrery", 90, 300, 2100, 200, 0xFFD27A),
    WORLD_BREAKER("world_breaker", 120, 280, 2400, 200, 0xFF7A3C),
    COMET("comet", 70, 220, 1200, 200, 0x9FE0FF),
    ECLIPSE("eclipse", 120, 300, 2100, 200, 0xFFB060),
    MOONFALL("moonfall", 150, 320, 3000, 200, 0xC8CCD8),
    ASTEROID_BELT("asteroid_belt", 60, 280, 1500, 200, 0xB8A890),
    ABDUCTION("abduction", 70, 240, 1500, 200, 0x8CFF5A),
    MOTHERSHIP("mothership", 150, 300, 3000, 200, 0x7CF0FF),
    SAUCER_SWARM("saucer_swarm", 60, 220, 1200, 200, 0x5CFFB0),
    TRIPOD("tripod", 110, 316, 1800, 200, 0xFF6A3C),
    CROP_CIRCLE("crop_circle", 100, 220, 1500, 200, 0xC8FF6A),
    XENOFORM("xenoform", 80, 290, 1800, 200, 0xB06CFF),
    VISITOR("visitor", 110, 240, 1800, 200, 0x9BFF6A),
    STAR_COLOSSUS("star_colossus", 60, 250, 2400, 200, 0xFF5A4A),
    CINDER("cinder", 90, 270, 1800, 200, 0xFF7A2A),
    QUAD_BRUTE("quad_brute", 100, 250, 1800, 200, 0xE8503C),
    PRISM_KNIGHT("prism_knight", 100, 280, 1800, 200, 0x7CF0E0),
    BLUR("blur", 40, 210, 1200, 200, 0x4AD8FF),
    BOULDERBACK("boulderback", 60, 230, 1500, 200, 0xE8C24A),
    FROST_MOTH("frost_moth", 70, 240, 1500, 200, 0x8FE8FF),
    CHORUS("chorus", 90, 220, 1500, 200, 0xF0F4FF),
    MACHINE_BLOOM("machine_bloom", 60, 290, 1800, 200, 0x7CFF5A),
    THORNROOT("thornroot", 60, 260, 1500, 200, 0x6ABE4A),
    METEOR_PUNCH("meteor_punch", 60, 210, 1800, 200, 0xFFE2B0),
    WORLD_PIERCER("world_piercer", 70, 230, 2100, 200, 0xE8ECFF),
    CLASH("clash", 60, 270, 2100, 200, 0xFF5A5A),
    TIME_BOMB("time_bomb", 50, 250, 2000, 200, 0x7AD7FF),
    JAEGER("jaeger", 60, 320, 2400, 200, 0x4AA8FF),
    SEISMIC_CHARGE("seismic_charge", 50, 190, 2200, 200, 0x5AB4FF),
    BLUE_SCREEN("blue_screen", 40, 250, 2200, 200, 0x2A7BFF),
    FISSION("fission", 60, 300, 2600, 200, 0x5CFF7A),
    CELESTIAL("celestial", 60, 345, 3600, 200, 0xE8F0FF),
    RED_SKY("red_sky", 120, 300, 1800, 200, 0xFF2A1E),
    FINAL_CUT("final_cut", 90, 200, 1800, 200, 0xDCEBFF),
    HEAVENS_DRUM("heavens_drum", 100, 240, 1800, 200, 0xFFD23C),
    BLUE_GIANT("blue_giant", 130, 300, 2100, 200, 0x4A9CFF),
    ABYSS("abyss", 290, 400, 2400, 200, 0x1E6CFF),
    EMBER_THRONE("ember_throne", 290, 440, 2400, 200, 0xFF6A10),
    VOID_HERALD("void_herald", 252, 400, 2400, 200, 0xB45CFF),
    FUSE_RINGS("fuse_rings", 82, 200, 1200, 200, 0xFF493A),
    ARROW_STORM("arrow_storm", 40, 140, 1200, 200, 0xDCE4FF),
    UPROOT("uproot", 90, 220, 1500, 200, 0xFFB040),
    WOLF_PACK("wolf_pack", 60, 200, 1500, 200, 0xFF8A3A),
    MARSFALL("marsfall", 240, 420, 3600, 200, 0xB4542C),
    JUPITERFALL("jupiterfall", 260, 450, 3600, 200, 0xFFB070),
    SATURNFALL("saturnfall", 270, 420, 3600, 200, 0xFFD890),
    SKYRAIL("skyrail", 120, 260, 2400, 200, 0xFFB050),
    GALAXY("galaxy", 180, 360, 3600, 200, 0xFFB8F0),
    WAR_TITAN("war_titan", 300, 420, 2400, 200, 0xFFB050),
    SUNKILLER("sunkiller", 220, 440, 3600, 200, 0xFFE27A),
    TITAN_LEGION("titan_legion", 300, 420, 3000, 200, 0xFFB050),
    STORM_TITAN("storm_titan", 300, 420, 2400, 200, 0xFFB050),
    SIEGE_TITAN("siege_titan", 300, 420, 2400, 200, 0xFFB050),
    GALACTIC_BEAM("galactic_beam", 200, 360, 3600, 200, 0x8FC8FF),
    SEVEN_STARS("seven_stars", 172, 460, 3600, 200, 0xDDEBFF),
    GALAXY_COLLISION("galaxy_collision", 260, 600, 6000, 200, 0xFF8A3C),
    BLACK_HOLE_JET("black_hole_jet", 180, 500, 4800, 200, 0x8FD0FF),
    PLANET_EATER("planet_eater", 340, 600, 6000, 200, 0xFF6A1E),
    GRAVITY_SHREDDER("gravity_shredder", 220, 460, 4800, 200, 0xA070FF),
    DARK_MATTER("dark_matter", 372, 860, 7200, 200, 0xD0182C),
    /**
     * MULTIVERSE_JUDGMENT holds the largest endTick and cooldownTicks in the table, 2180 and
     * 12000.
     */
    MULTIVERSE_JUDGMENT("multiverse_judgment", 360, 2180, 12000, 200, 0xFFD890),
    TITAN_DROP("titan_drop", 300, 420, 2400, 200, 0xFFB050),
    OTHERWORLD_SALVO("otherworld_salvo", 260, 340, 2400, 200, 0x3AFFB0),
    WORLD_SERPENT("world_serpent", 60, 500, 3600, 200, 0xFFD83A),
    PHOENIX("phoenix", 130, 495, 3600, 200, 0xFF8A1E),
    PANDORA_BOX("pandora_box", 436, 500, 3600, 200, 0xA050E0),
    WORLD_TREE("world_tree", 70, 500, 3600, 200, 0x9CFF5A),
    SKY_FATHER("sky_father", 192, 500, 3600, 200, 0x9CD4FF),
    GAMMA_BURST("gamma_burst", 210, 500, 4800, 200, 0x8FC2FF),
    MIRROR_WORLD("mirror_world", 200, 440, 3600, 200, 0x9AD8FF),
    TIME_RIFT("time_rift", 82, 500, 3600, 200, 0xE8C46A),
    KRAKEN("kraken", 24, 520, 3600, 200, 0x1E6CFF),
    SKY_WOLF("sky_wolf", 10, 520, 3600, 200, 0xFF5A1A),
    VALKYRIES("valkyries", 152, 500, 3600, 200, 0xFFA830),
    SUN_SHARD("sun_shard", 280, 520, 4800, 200, 0xFFD23C),
    ICE_AGE("ice_age", 68, 500, 3600, 200, 0xDDF8FF),
    VOLCANO_RING("volcano_ring", 12, 500, 3600, 200, 0xFF6A1E),
    IRON_TYRANT("iron_tyrant", 264, 924, 6000, 200, 0xB4FF5A),
    PATRIOT("patriot", 180, 900, 6000, 200, 0xFF2A18),
    JESTER("jester", 140, 940, 6000, 200, 0x7A2CA8),
    MAGNETAR("magnetar", 96, 940, 6000, 200, 0x58B8FF),
    /**
     * VOID_CONQUEROR is the last constant, so it is what byOrdinal returns for any ordinal at or
     * above the highest index.
     */
    VOID_CONQUEROR("void_conqueror", 104, 940, 6000, 200, 0xAA60FF);

    /**
     * Stable string key for the weapon, separate from the Java constant name, so the name can be
     * matched without relying on name().
     */
    public final String id;
    /**
     * Tick count stored exactly as passed; across the table it ranges from 10 (SKY_WOLF) to 436
     * (PANDORA_BOX).
     */
    public final int impactTick;
    /**
     * Always larger than impactTick in the shown constants, so endTick minus impactTick is
     * positive, e.g. 400 - 290 = 110 for ABYSS.
     */
    public final int endTick;
    /**
     * The smallest value in the table is 700 (VOID_RAIL), the largest 12000 (MULTIVERSE_JUDGMENT).
     */
    public final int cooldownTicks;
    /**
     * Only three distinct values appear: 200 for most constants, 160 for SINGULARITY and 0 for
     * VOID_RAIL.
     */
    public final int range;
    /**
     * A 24-bit colour written as 0xRRGGBB hex; no constant sets a higher alpha byte, so 0xFFFFFF
     * (WHITE_EYES, CHAOS_DIE) is the largest value used.
     */
    public final int color;

    /**
     * Stores each argument unchanged with no range or null checks, so the constant declarations
     * alone keep the orderings noted above.
     */
    WeaponType(String id, int impactTick, int endTick, int cooldownTicks, int range, int color) {
        this.id = id;
        this.impactTick = impactTick;
        this.endTick = endTick;
        this.cooldownTicks = cooldownTicks;
        this.range = range;
        this.color = color;
    }

    /**
     * Looks up a constant by its ordinal and clamps out-of-range input instead of throwing, so -5
     * yields ORBITAL_LANCE and 1000 yields VOID_CONQUEROR.
     */
    public static WeaponType byOrdinal(int ordinal) {
        // values() builds a new array copy on each call, so the clamp reads the constant count
        // without exposing or mutating shared state; the count is 136 here.
        WeaponType[] values = values();
        // Math.min caps the index at values.length - 1 (135) and Math.max then lifts negatives to
        // 0, so no input, including Integer.MIN_VALUE or Integer.MAX_VALUE, can index outside the
        // array. An in-range value passes through untouched, e.g. 3 gives STARFALL.
        return values[Math.max(0, Math.min(values.length - 1, ordinal))];
    }
}
