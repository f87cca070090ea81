package com.obbevio.astral;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * What a weapon costs to fire, in items.
 *
 * <p>The tier is read off the weapon's cooldown (with fixed overrides for the largest weapons and
 * for ordnance), and the bill for that tier is scaled by the tuned size and the configured fuel scale.
 */
public final class Fuel {

    private Fuel() {}

    public static final class Cost {
        public final String item;
        public final int count;
        public Cost(String item, int count) { this.item = item; this.count = count; }
    }

    /** Base bill per tier, as item id and count pairs. */
    private static final Object[][] TIERS = {
      {"redstone", 4, "gunpowder", 2},
      {"redstone", 8, "gunpowder", 4, "glowstone_dust", 4, "ender_pearl", 1},
      {"redstone", 8, "glowstone_dust", 8, "blaze_powder", 4, "diamond", 1},
      {"blaze_powder", 8, "diamond", 3, "ender_eye", 2, "echo_shard", 1},
      {"nether_star", 1, "diamond", 8, "echo_shard", 4, "ender_eye", 4},
    };

    public static final int TIER_COUNT = TIERS.length;

    /** 1..5: the largest weapons are always the top tier, the rest go by cooldown. */
    public static int tier(WeaponType type) {
        // TOP is checked first, so a weapon listed in both sets stays at tier 5.
        if (TOP.contains(type.id)) return 5;
        // Cooldown bands: up to 1200 is tier 1, up to 1800 is 2, up to 2400 is 3, anything longer
        // is 4. Tier 5 comes only from TOP.
        int t = type.cooldownTicks <= 1200 ? 1 : type.cooldownTicks <= 1800 ? 2
              : type.cooldownTicks <= 2400 ? 3 : 4;
        // Ordnance is priced one tier lower.
        if (ORDNANCE.contains(type.id)) t = Math.max(1, t - 1);
        return t;
    }

    /** Weapons always priced at the top tier. */
    private static final java.util.Set<String> TOP = java.util.Set.of("alignment",
            "moonfall", "marsfall", "jupiterfall", "saturnfall", "sunkiller",
            "sun_shard", "gravity_shredder", "planet_eater", "dark_matter",
            "multiverse_judgment", "galaxy", "galactic_beam", "seven_stars",
            "galaxy_collision", "black_hole_jet", "gamma_burst");
    /** Weapons priced one tier below their cooldown tier. */
    private static final java.util.Set<String> ORDNANCE = java.util.Set.of(
            "carpet_bombing", "bunker_buster", "gunship",
            "dreadnought", "mega_tnt", "fuse_rings", "arrow_storm", "time_bomb", "seismic_charge");

    /** The unscaled bill for a tier, clamped to 1..TIER_COUNT. */
    public static List<Cost> base(int tier) {
        // Tier 0 or below reads as tier 1, and anything above TIER_COUNT reads as the top row. The
        // array index is tier minus one.
        Object[] row = TIERS[Math.max(1, Math.min(TIER_COUNT, tier)) - 1];
        List<Cost> out = new ArrayList<>(row.length / 2);
        // Rows must alternate a String id and an Integer count; an odd-length row or a swapped
        // pair throws here.
        for (int i = 0; i < row.length; i += 2) out.add(new Cost((String) row[i], (Integer) row[i + 1]));
        return out;
    }

    /**
     * Bill multiplier for a weapon: the square root of its tuned size (clamped to 0.3..sizeLimit),
     * raised by half for instant-kill damage, times the configured fuel scale.
     */
    public static double factor(WeaponType type) {
        AstralConfig c = AstralConfig.INSTANCE;
        AstralConfig.Tune t = c.tune(type);
        // A size of 4 gives a factor of 2, and any size under 0.3 is billed as 0.3.
        double size = Math.max(0.3, Math.min(c.sizeLimit(), t.size));
        double f = Math.sqrt(size);
        // The 1.5 boost needs all three: damage of at least 10000, instant kill allowed and a
        // weapon that deals damage.
        if (t.damage >= Tuning.KILL && c.allowInstantKill && AstralConfig.hasDamage(type)) f *= 1.5;
        return f * scale();
    }

    /** fuelScale clamped to 0..10; NaN reads as 1. */
    public static double scale() {
        double s = AstralConfig.INSTANCE.fuelScale;
        // Math.min and Math.max pass NaN through, so it has to be caught before clamping.
        return Double.isNaN(s) ? 1 : Math.max(0, Math.min(10, s));
    }

    public static List<Cost> cost(WeaponType type) { return cost(tier(type), factor(type)); }
    /**
     * Custom weapons skip the size and instant-kill factor and pay only the fuel scale on their
     * own tier.
     */
    public static List<Cost> cost(CustomWeapons.Def def) { return cost(def.fuelTier, scale()); }
    public static List<Cost> cost(int tier, double f) {
        List<Cost> out = base(tier);
        // A factor of zero or less bills nothing.
        if (f <= 0) { out.clear(); return out; }
        for (int i = 0; i < out.size(); i++) {
            Cost c = out.get(i);
            // Each line rounds, then clamps to 1..64. For example, 8 diamonds at 1.5 cost 12, and
            // a tiny factor still costs 1 of each. A NaN factor also rounds to 0 and costs 1.
            out.set(i, new Cost(c.item, (int) Math.max(1, Math.min(64, Math.round(c.count * f)))));
        }
        return out;
    }

    /** off | survival | always */
    public static String mode() {
        String m = AstralConfig.INSTANCE.fuelMode;
        m = m == null ? "survival" : m.trim().toLowerCase(Locale.ROOT);
        // A null or unknown mode falls back to survival.
        return m.equals("off") || m.equals("always") ? m : "survival";
    }

    public static boolean pays(boolean creative, boolean spectator) {
        String m = mode();
        // A fuel scale of 0 switches the bill off as well.
        if (m.equals("off") || scale() <= 0) return false;
        if (m.equals("always")) return true;
        return !creative && !spectator; // survival
    }
}
