package com.obbevio.astral;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** All configurable knobs, stored in &lt;config dir&gt;/astralordnance.json (written
 *  back on every load that reads it cleanly). Tuning is keyed by weapon id. */
public class AstralConfig {

    /**
     * Pretty printing keeps the file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * load() replaces this object wholesale, so read INSTANCE at each use rather than keeping a
     * reference across a reload.
     */
    public static AstralConfig INSTANCE = new AstralConfig();

    /**
     * Gson builds the object through the no-arg constructor, so a key missing from the file keeps
     * the initializer value shown here.
     */
    public boolean terrainDamage = true;
    public double powerScale = 1.0;          // global blast scale, clamped to 0.25..3
    public double cooldownScale = 1.0;       // global cooldown scale

    public int blocksPerTick = 5000;         // terrain clearing budget, block updates/tick
    public int terrainMillisPerTick = 12;    // real-time clearing budget per tick, ms
    public int sectionsPerTick = 24;         // section samples/tick in the analyze phase
    public boolean breakBedrock = false;
    public boolean judgmentWorldWide = false;
    public boolean judgmentClearMobs = true;
    public String judgmentBosses = "modded";  // which bosses the judgment spares
    public boolean fallout = true;             // land blasts leave lingering radiation
    public double falloutMinutes = 4.0;        // how long the radiation field lasts
    public double falloutStrength = 1.0;       // radiation power multiplier
    public boolean casterImmune = true;

    /** Per-weapon overrides, keyed by weapon id. */
    public Map<String, Tune> tuning = new HashMap<>();
    public double maxSize = 10.0;                    // cap on every weapon's blast size (clamped to 1..10)
    public boolean allowInstantKill = true;          // a weapon tuned to 10000+ damage kills instantly
    public double cinematicRange = 64.0;
    public double effectRange = 512.0;
    public boolean cinematics = true;
    public boolean screenEffects = true;
    public boolean bloom = true;
    /** Render quality tier. */
    public String quality = "medium";
    /** Fuel model. */
    public String fuelMode = "survival";
    public double fuelScale = 1.0;
    public int configVersion = 0;   // migration level of the saved file

    /**
     * Example: powerScale 5 gives 3.0, and 0.1 gives 0.25.
     */
    public double power() { return Math.max(0.25, Math.min(3.0, powerScale)); }

    public static class Tune { public double size = 1.0, damage = 1.0, speed = 1.0; }
    /**
     * Shared by every unconfigured weapon, so callers of tune() must not write to the returned
     * object.
     */
    private static final Tune PLAIN = new Tune();

    /** Read-only lookup: plain Tune for unconfigured types; never pollutes the saved map. */
    public Tune tune(WeaponType t) {
        // tuning can be null when the file holds "tuning": null.
        Tune tu = tuning == null ? null : tuning.get(t.id);
        return tu == null ? PLAIN : tu;
    }
    /** Mutating access for tuning editors: creates + registers the entry (persisted on Save). */
    public Tune tuneOf(WeaponType t) {
        if (tuning == null) tuning = new HashMap<>();
        // Repeated calls for one id return the same Tune instance.
        return tuning.computeIfAbsent(t.id, k -> new Tune());
    }
    /** Blast-size cap, clamped to 1..10. */
    public double sizeLimit() { return Math.max(1.0, Math.min(10.0, maxSize)); }
    /** Effective blast scale: size slider × global power. */
    public double power(WeaponType t) {
        // Example: maxSize 10, size 8, powerScale 2 gives s = 8, then 2 × 8 = 16, capped to 10.
        // The upper cap is never below 3, even when sizeLimit() is 1.
        double s = Math.max(0.3, Math.min(sizeLimit(), tune(t).size));
        return Math.max(0.2, Math.min(Math.max(3.0, sizeLimit()), power() * s));
    }
    /** Multiversal Judgement deals no damage. */
    public static boolean hasDamage(WeaponType t) { return t != WeaponType.MULTIVERSE_JUDGMENT; }
    public double damage(WeaponType t) {
        // The judgment ignores its damage tuning and always reports 1.0.
        if (!hasDamage(t)) return 1.0;
        double d = tune(t).damage;
        // Values from 3000 up to just below 10000 clamp to 3000. Only 10000 and above reach this
        // branch.
        if (d >= Tuning.KILL) return allowInstantKill ? Double.POSITIVE_INFINITY : Tuning.TOP_DAMAGE; // 10000 = instant kill
        return Math.max(1.0, Math.min(Tuning.TOP_DAMAGE, d));
    }
    public double speed(WeaponType t) {
        return Tuning.SPEEDS[Tuning.index(Tuning.SPEEDS, tune(t).speed)]; // snaps to one of the listed speeds
    }

    // ---- lifecycle --------------------------------------------------------

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    private static Path path() {
        return configDir().resolve("astralordnance.json");
    }

    public static void load() {
        Path p = path();
        boolean readFailed = false;
        // With no file, defaults are kept, migrated and then written out by save() below.
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                AstralConfig c = GSON.fromJson(r, AstralConfig.class);
                // fromJson returns null for an empty file, which keeps the current INSTANCE.
                if (c != null) INSTANCE = c;
            } catch (Exception e) {
                // The old INSTANCE stays in place, and the unreadable file is left untouched.
                readFailed = true;
                AstralOrdnance.LOGGER.warn("Could not read astralordnance.json, using defaults", e);
            }
        }
        // Migrations for existing user configs (v0 → v2).
        if (INSTANCE.configVersion < 2) {
            // Lower the old 20000 default.
            if (INSTANCE.blocksPerTick == 20000) INSTANCE.blocksPerTick = 5000;
            // Each step is gated on configVersion, so it runs once per file. Steps must stay in
            // ascending order. Only the exact old defaults are rewritten, and other user values
            // are left alone.
            INSTANCE.configVersion = 2;
        }
        // v2 → v3: normalize the retired judgmentBosses="all" default to "modded".
        if (INSTANCE.configVersion < 3) {
            if (INSTANCE.judgmentBosses == null || INSTANCE.judgmentBosses.equals("all"))
                INSTANCE.judgmentBosses = "modded";
            INSTANCE.configVersion = 3;
        }
        // v3 → v4: damages at or above the old 1000 cap become the 10000
        // instant-kill value.
        if (INSTANCE.configVersion < 4) {
            if (INSTANCE.tuning != null)
                for (Tune t : INSTANCE.tuning.values())
                    if (t != null && t.damage >= 1000.0) t.damage = Tuning.KILL;
            if (INSTANCE.maxSize == 5.0) INSTANCE.maxSize = 10.0;  // old size cap → new 10x max
            INSTANCE.configVersion = 4;
        }
        if (INSTANCE.quality == null) INSTANCE.quality = "medium";   // pre-quality-tier configs
        // Skipped after a failed read, so a hand-edited file is not overwritten.
        if (!readFailed) save(); // write back so new fields/migrations appear in the file
        // Runs after migrations, so custom weapons see the final config.
        CustomWeapons.reload();
    }

    public static void save() {
        // A write failure is only logged, and the in-memory INSTANCE stays as it is.
        try (Writer w = Files.newBufferedWriter(path())) {
            GSON.toJson(INSTANCE, w);
        } catch (Exception e) {
            AstralOrdnance.LOGGER.warn("Could not write astralordnance.json", e);
        }
    }
}
