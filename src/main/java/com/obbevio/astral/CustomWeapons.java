package com.obbevio.astral;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom weapons are JSON files in config/astralordnance/weapons. Each one chains built-in weapons into a named
 * sequence.
 *
 * <p>Every *.json in that folder becomes one weapon, getting the index BASE + its place in the sorted list of file
 * names. The same files on the server and on every client therefore give the same numbers.
 *
 * <p>A bad file gets skipped and the reason logged, lines tagged [Astral Ordnance].
 */
public final class CustomWeapons {
    private static final Logger LOG = LoggerFactory.getLogger("astralordnance");
    /** First index used for custom weapons. */
    public static final int BASE = 200;
    /**
     * Number of custom slots: indices run from BASE to BASE + MAX - 1, that is 200 - 255.
     */
    public static final int MAX = 56;
    /** Most steps one custom weapon may have. */
    public static final int MAX_STEPS = 12;
    /** Longest step delay in ticks (60 seconds). */
    public static final int MAX_DELAY = 1200;

    /** One built-in weapon fired as part of a custom weapon. */
    public static final class Step {
        /** Built-in weapon this step fires. */
        public final WeaponType weapon;
        /**
         * Ticks after the cast, already kept within 0 - MAX_DELAY by parse.
         */
        public final int delay;
        /** Offset from the aim point in blocks, turned with the caster's facing: to the right (negative = left). */
        public final double right;
        /** Forward offset in blocks (negative = back towards the caster). */
        public final double forward;
        /** Power multiplier for this step. */
        public final double size;
        /**
         * Playback multiplier; it divides the weapon's impact and end ticks.
         */
        public final double speed;

        Step(WeaponType weapon, int delay, double right, double forward, double size, double speed) {
            this.weapon = weapon;
            this.delay = delay;
            this.right = right;
            this.forward = forward;
            this.size = size;
            this.speed = speed;
        }

        /** This step's offset as a world (dx, dz) from the aim point, for the facing (fx, fz). */
        public double[] world(double fx, double fz) {
            // Rotates (right, forward) by the unit facing, whose right-hand side is (-fz, fx).
            // Facing +z (0, 1) with right 2 and forward 3 gives dx -2, dz 3. A facing that is not
            // unit length scales the offset, which is why schedule normalizes first.
            return new double[]{-fz * right + fx * forward, fx * right + fz * forward};
        }
    }

    /** One custom weapon loaded from a file; its id is the file name without ".json". */
    public static final class Def {
        public final String id;
        /**
         * BASE plus the file's place in the sorted list of names.
         */
        public final int index;
        /** Language -> text. */
        public final Map<String, String> name;
        public final Map<String, String> desc;
        /**
         * Lowercased; either "weapon:<id>" or a namespaced item id.
         */
        public final String icon;
        /**
         * 24-bit RGB.
         */
        public final int color;
        /**
         * In ticks; the file gives seconds.
         */
        public final int cooldownTicks;
        /**
         * 1 to Fuel.TIER_COUNT.
         */
        public final int fuelTier;
        /**
         * Unmodifiable, 1 to MAX_STEPS entries, ordered by delay.
         */
        public final List<Step> steps;

        Def(String id, int index, Map<String, String> name, Map<String, String> desc, String icon, int color, int cooldownTicks, int fuelTier, List<Step> steps) {
            this.id = id;
            this.index = index;
            this.name = name;
            this.desc = desc;
            this.icon = icon;
            this.color = color;
            this.cooldownTicks = cooldownTicks;
            this.fuelTier = fuelTier;
            this.steps = steps;
        }

        /** Name in the given language, else English, else any text; the prettified id if there is none. */
        public String name(String lang) {
            String s = pick(name, lang);
            // A blank text also falls back to the prettified id.
            return s == null || s.isBlank() ? pretty(id) : s;
        }

        public String desc(String lang) {
            String s = pick(desc, lang);
            // Never null; no text gives an empty string.
            return s == null ? "" : s;
        }

        /** The built-in weapon whose icon represents this one, or null to use an item. */
        public WeaponType iconWeapon() {
            if (icon.startsWith("weapon:")) {
                WeaponType t = weapon(icon.substring(7));
                // 7 is the length of "weapon:". An unknown id there falls back to the first step's
                // weapon rather than to an item icon.
                return t != null ? t : steps.get(0).weapon;
            }
            return null;
        }

        /** Item id for the icon, or null to take it from a weapon instead. */
        public String iconItem() {
            return icon.startsWith("weapon:") ? null : icon;
        }

        /** The first step's weapon. */
        public WeaponType lead() {
            return steps.get(0).weapon;
        }

        /**
         * Ticks until the earliest impact of any step, with each step's speed taken into account.
         */
        public int windupTicks() {
            int best = Integer.MAX_VALUE;
            for (Step s : steps) {
                // Math.round divides the weapon's impact tick by the step speed; delay 40,
                // impactTick 30 and speed 1.5 give 40 + 20 = 60. This relies on parse never
                // building a Def without steps; with none the result would stay Integer.MAX_VALUE.
                best = Math.min(best, s.delay + (int) Math.round(s.weapon.impactTick / s.speed));
            }

            return best;
        }

        /** Ticks until the last step's effect ends. */
        public int endTicks() {
            int end = 0;
            for (Step s : steps) {
                // Delay 60, endTick 100 and speed 2 give 60 + 50 = 110.
                end = Math.max(end, s.delay + (int) Math.round(s.weapon.endTick / s.speed));
            }
            return end;
        }

        /** Longest aim range of the steps' weapons (200 for a weapon without one). */
        public int range() {
            int r = 0;
            for (Step s : steps) {
                // A range of 0 or below counts as 200.
                r = Math.max(r, s.weapon.range > 0 ? s.weapon.range : 200);
            }
            return r;
        }

    }

    // Replaced as a whole on every load.
    private static volatile List<Def> all = Collections.emptyList();
    /**
     * Slot i holds the weapon with index BASE + i; a slot stays null when its file was skipped.
     */
    private static volatile Def[] byIndex = new Def[MAX];
    /**
     * Lowercased language code of the client, used to choose names and descriptions.
     */
    public static volatile String lang = "en_us";
    private static boolean wasInWorld;

    private CustomWeapons() {
    }

    public static List<Def> all() {
        return all;
    }

    /**
     * Whether the index lies in the custom weapon range.
     */
    public static boolean isCustom(int index) {
        return index >= BASE && index < BASE + MAX;
    }

    /** A loaded custom weapon, or null. */
    public static Def get(int index) {
        if (!isCustom(index)) return null;
        return byIndex[index - BASE];
    }

    /**
     * A built-in weapon index or a loaded custom weapon.
     */
    public static boolean valid(int index) {
        // && binds tighter than ||, so this reads as (a built-in index) or (a loaded custom
        // weapon).
        return index >= 0 && index < WeaponType.values().length || get(index) != null;
    }

    /**
     * Built-in weapon by id, with or without the "astralordnance:" prefix; null if unknown.
     */
    public static WeaponType weapon(String id) {
        if (id == null) {
            return null;
        } else {
            String k = id.trim().toLowerCase(Locale.ROOT);
            // 15 is the length of "astralordnance:". The prefix is checked after lowercasing, so
            // any case matches.
            if (k.startsWith("astralordnance:")) k = k.substring(15);

            for (WeaponType t : WeaponType.values())
                if (t.id.equals(k)) return t;

        }
        return null;
    }

    public static Path dir() {
        return AstralConfig.configDir().resolve("astralordnance").resolve("weapons");
    }

    /**
     * Reads the folder again. Any failure leaves no custom weapons instead of breaking the mod.
     */
    public static void reload() {
        try {
            Path d = dir();
            setup(d);
            load(d);
        } catch (Throwable e) {
            // Both fields are reset together so all() and get() agree on having no custom weapons.
            LOG.warn("[Astral Ordnance] Could not read the custom weapons folder; no custom weapons this time", e);
            all = Collections.emptyList();
            byIndex = new Def[MAX];
        }
    }

    /**
     * Keeps the language up to date and reloads the folder when a world is entered.
     */
    public static void clientTick(boolean inWorld, String language) {
        if (language != null && !language.isEmpty()) lang = language.toLowerCase(Locale.ROOT);
        // Reloads only on the tick that goes from outside a world to inside one.
        if (inWorld && !wasInWorld) reload();

        wasInWorld = inWorld;
    }

    // --- Folder ---

    /**
     * Creates the folder with a README and a disabled example the first time.
     */
    public static void setup(Path d) throws IOException {
        // Only a missing folder gets the README and example. An existing folder is left untouched,
        // even if those two files were deleted.
        if (Files.isDirectory(d)) return;
        Files.createDirectories(d);
        Files.write(d.resolve("README.txt"), README.getBytes(StandardCharsets.UTF_8));
        Files.write(d.resolve("example_meteor_storm.json.disabled"), EXAMPLE.getBytes(StandardCharsets.UTF_8));
        LOG.info("[Astral Ordnance] Made {} with a README and an example custom weapon", d);
    }

    /**
     * Rebuilds {@link #all}. A bad one is skipped, the rest still load.
     */
    public static void load(Path d) {
        List<Def> out = new ArrayList<>();
        Def[] idx = new Def[MAX];
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(d)) {
            // The glob only matches names ending in .json, so example_meteor_storm.json.disabled
            // is never loaded.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, "*.json")) {
                for (Path p : ds) if (Files.isRegularFile(p)) files.add(p);
            } catch (Exception e) {
                LOG.warn("[Astral Ordnance] Could not list {}", d, e);
            }
        }

        // Lowercase name first, raw name as tiebreaker, so every machine gets the same order.
        files.sort(Comparator.comparing((Path path) -> path.getFileName().toString().toLowerCase(Locale.ROOT)).thenComparing(path -> path.getFileName().toString()));
        for (int i = 0; i < files.size(); i++) {
            Path p = files.get(i);
            String file = p.getFileName().toString();
            // Files beyond MAX are logged and left out; failed files count towards the limit too.
            if (i >= MAX)
                LOG.warn("[Astral Ordnance] Custom weapon {} skipped: at most {} custom weapons",
                        file, MAX);
            else {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    // The index comes from the file's place in the sorted list even when parsing
                    // fails, so a broken file keeps its number and the files after it keep theirs.
                    // Gson's parseReader reads leniently, which is what lets the files carry //
                    // comments. The substring drops ".json".
                    Def def = parse(file.substring(0, file.length() - 5), BASE + i, JsonParser.parseReader(r));
                    out.add(def);
                    idx[i] = def;
                } catch (Exception e) {
                    LOG.warn("[Astral Ordnance] Custom weapon {} skipped: {}", file,
                            e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        }
        all = Collections.unmodifiableList(out);
        byIndex = idx;
        if (!out.isEmpty()) LOG.info("[Astral Ordnance] Loaded {} custom weapon(s) from {}", out.size(), d);
    }

    /**
     * Parse one file. Throws an {@link IllegalArgumentException} describing what was wrong.
     */
    public static Def parse(String id, int index, JsonElement json) {
        if (json == null || !json.isJsonObject())
            throw new IllegalArgumentException("the file is not a JSON object { ... }");
        JsonObject o = json.getAsJsonObject();

        JsonElement stepsJson = o.get("steps");
        // At least one step is guaranteed from here on, which every steps.get(0) in Def relies on.
        if (stepsJson == null || !stepsJson.isJsonArray() || stepsJson.getAsJsonArray().size() == 0)
            throw new IllegalArgumentException("\"steps\" is missing or empty: give at least one step");
        JsonArray arr = stepsJson.getAsJsonArray();
        if (arr.size() > MAX_STEPS)
            LOG.warn("[Astral Ordnance] Custom weapon {}: only the first {} steps are used",
                    id, MAX_STEPS);
        List<Step> steps = new ArrayList<>();
        // Steps beyond MAX_STEPS are dropped with the warning above; the file is not rejected.
        for (int i = 0; i < Math.min(MAX_STEPS, arr.size()); i++) {
            JsonElement e = arr.get(i);
            if (!e.isJsonObject())
                throw new IllegalArgumentException("step " + (i + 1) + " is not an object { \"weapon\": ... }");
            JsonObject s = e.getAsJsonObject();

            // A missing or non-text weapon gives null, which weapon() turns into the
            // unknown-weapon error.
            String wid = str(s, "weapon", null);
            WeaponType w = weapon(wid);
            if (w == null)
                throw new IllegalArgumentException("step " + (i + 1) + ": unknown weapon \""
                        + wid + "\"");

            // The value is rounded before the range check, so 1200.4 passes as 1200, and the
            // warning shows the rounded value.
            int delay = (int) Math.round(num(s, "delay", 0));
            if (delay < 0 || delay > MAX_DELAY) {
                LOG.warn("[Astral Ordnance] Custom weapon {}: step {} delay {} kept within 0 - {} ticks",
                        id, i + 1, delay, MAX_DELAY);
                delay = Math.max(0, Math.min(MAX_DELAY, delay));
            }

            double ox = 0, oz = 0;
            JsonElement off = s.get("offset");
            if (off != null && off.isJsonArray() && off.getAsJsonArray().size() >= 2) {
                // Unlike num(), these direct reads throw on a non-numeric element, which fails the
                // whole file. An array shorter than two elements is ignored and leaves the offset
                // at 0, 0.
                ox = off.getAsJsonArray().get(0).getAsDouble();
                oz = off.getAsJsonArray().get(1).getAsDouble();
            } else if (off != null && off.isJsonObject()) {
                ox = num(off.getAsJsonObject(), "x", 0);
                oz = num(off.getAsJsonObject(), "z", 0);
            }
            ox = clamp(ox, -256.0, 256.0);
            oz = clamp(oz, -256.0, 256.0);
            double size = clamp(num(s, "size", 1.0), 0.1, 10.0);
            // Whatever the file gives, the speed is always an entry of Tuning.SPEEDS.
            double speed = Tuning.SPEEDS[Tuning.index(Tuning.SPEEDS,
                    num(s, "speed", 1.0))];
            steps.add(new Step(w, delay, ox, oz, size, speed));
        }

        // Orders by delay, leaving ties in the listed order.
        steps.sort(Comparator.comparingInt(st -> st.delay));
        Map<String, String> name = texts(o.get("name"));
        Map<String, String> desc = texts(o.get("description"));

        // Steps are already sorted, so this default and the colour below follow the earliest step,
        // which need not be the one listed first.
        String icon = str(o, "icon", "weapon:" + steps.get(0).weapon.id).trim();
        if (icon.isEmpty()) icon = "weapon:" + steps.get(0).weapon.id;
        if (!icon.startsWith("weapon:") && !icon.contains(":")) icon = "minecraft:" + icon;
        icon = icon.toLowerCase(Locale.ROOT);

        int color = color(o.get("color"), steps.get(0).weapon.color);
        // The tier starts at 1, so a Def never gets a tier below 1.
        int cd = 0, tier = 1;
        for (Step s : steps) {
            cd = Math.max(cd, s.weapon.cooldownTicks);
            tier = Math.max(tier, Fuel.tier(s.weapon));
        }
        if (o.has("cooldown"))
            cd = (int) Math.round(clamp(num(o, "cooldown", cd / 20.0), 1, 3600) * 20);
        if (o.has("fuel_tier"))
            tier = (int) Math.round(clamp(num(o, "fuel_tier", tier), 1, Fuel.TIER_COUNT));

        return new Def(id, index, name, desc, icon, color, cd, tier, Collections.unmodifiableList(steps));
    }

    // --- Scheduling ---

    /**
     * One step of a cast: the tick it fires at and its world offset from the aim point.
     */
    public static final class Planned {
        public final int tick;
        public final Step step;
        /**
         * Offset from the aim point after turning with the facing.
         */
        public final double dx, dz;
        /**
         * Whether this step plays the cinematic film (the first one).
         */
        public final boolean film;

        Planned(int tick, Step step, double dx, double dz, boolean film) {
            this.tick = tick;
            this.step = step;
            this.dx = dx;
            this.dz = dz;
            this.film = film;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "t=%4d  %-20s dx=%7.2f dz=%7.2f size=x%.2f speed=x%.2f%s",
                    tick, step.weapon.id, dx, dz, step.size, step.speed,
                    film ? "  (film)" : "");
        }
    }

    /**
     * Plans a cast for the facing (fx, fz), which is normalized; a zero vector faces +z. Steps keep their order.
     */
    public static List<Planned> schedule(Def def, double fx, double fz) {
        double l = Math.sqrt(fx * fx + fz * fz);
        // A near-zero facing would otherwise divide by almost nothing.
        if (l < 1e-6) {
            fx = 0;
            fz = 1;
        } else {
            fx /= l;
            fz /= l;
        }
        List<Planned> out = new ArrayList<>();
        for (int i = 0; i < def.steps.size(); i++) {
            Step s = def.steps.get(i);
            double[] w = s.world(fx, fz);
            // The tick is just the step's delay, and only index 0 plays the film; after the sort
            // in parse that is the earliest step, with ties going to the one listed first.
            out.add(new Planned(s.delay, s, w[0], w[1], i == 0));
        }
        return out;
    }

    // --- JSON helpers: anything invalid falls back to the default ---

    /**
     * Text for the language, else for its bare language, else English, else any.
     */
    static String pick(Map<String, String> m, String lang) {
        if (m.isEmpty()) return null;
        // Lowercased so it matches the keys built by texts().
        String l = lang == null ? "en_us" : lang.toLowerCase(Locale.ROOT);
        if (m.containsKey(l)) return m.get(l);
        int u = l.indexOf('_');
        // "tr_tr" falls back to "tr"; u > 0 skips a code that starts with '_'.
        if (u > 0 && m.containsKey(l.substring(0, u)))
            return m.get(l.substring(0, u));
        if (m.containsKey("en")) return m.get("en");
        if (m.containsKey("en_us")) return m.get("en_us");
        // Any of them rather than a blank in the pick list.
        return m.values().iterator().next();
    }

    /**
     * Either { language -> text } or a single string.
     */
    private static Map<String, String> texts(JsonElement e) {
        Map<String, String> m = new LinkedHashMap<>();
        if (e == null || e.isJsonNull()) return m;
        if (e.isJsonPrimitive()) {
            // A single string counts as English.
            m.put("en", e.getAsString());
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                // Nested values are dropped; keys are lowercased so they match the lowercased
                // language in pick().
                if (kv.getValue().isJsonPrimitive())
                    m.put(kv.getKey().toLowerCase(Locale.ROOT),
                            kv.getValue().getAsString());
            }
        }
        return m;
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    private static double num(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            double v = e.getAsDouble();
            // Non-numeric strings throw inside getAsDouble and land in the catch; NaN and
            // infinities also give the default.
            return Double.isFinite(v) ? v : def;
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /**
     * Accepts {@code "#RRGGBB"}, {@code "f80"} or a plain integer.
     */
    private static int color(JsonElement e, int def) {
        if (e == null || !e.isJsonPrimitive()) return def;
        // The mask keeps 24-bit RGB, so 0xFF112233 becomes 0x112233.
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsInt() & 0xFFFFFF;
        String s = e.getAsString().trim();
        // Hex values, trim the # sign.
        if (s.startsWith("#")) s = s.substring(1);
        // Trim a 0x prefix as well.
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        // Short form doubles each digit: "f80" becomes "ff8800".
        if (s.length() == 3)
            s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        try {
            // Eight hex digits at or above "80000000" overflow parseInt and fall back to the
            // default. Below that, the top byte is dropped by the mask.
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Readable name derived from an id, for when the file didn't bring one. {@code "meteor_storm"} -> {@code "Meteor Storm"}.
     */
    static String pretty(String id) {
        StringBuilder b = new StringBuilder();
        // Hyphens count as underscores and empty parts are skipped: "meteor--storm" becomes
        // "Meteor Storm". Only the first letter of each part changes.
        for (String w : id.replace('-', '_').split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        // An id made only of separators comes back unchanged.
        return b.length() == 0 ? id : b.toString();
    }

    // --- Static content ---

    static final String EXAMPLE = """
            {
              "name": {"en": "Meteor Storm", "tr": "Meteor Fırtınası"},
              "description": {
                "en": "A falling star on the target, a second one beside it, then a black moon to finish the job.",
                "tr": "Hedefe bir yıldız düşer, yanına bir tane daha, sonra işi bir kara ay bitirir."
              },
              "icon": "minecraft:fire_charge",
              "color": "#FF8800",
              "cooldown": 120,
              "fuel_tier": 3,
              "steps": [
                {"weapon": "starfall", "delay": 0, "offset": [0, 0], "size": 1.0, "speed": 1.0},
                {"weapon": "starfall", "delay": 40, "offset": [-24, 12], "size": 0.6},
                {"weapon": "black_moon", "delay": 60, "offset": [20, -10], "size": 0.5}
              ]
            }
            """;

    /**
     * Built during class initialization and calls WeaponType.values(). The numbers 200 and 56 here
     * are literal text and must match BASE and MAX.
     */
    static final String README = """
            ASTRAL ORDNANCE - CUSTOM WEAPONS
            ================================

            Every *.json file in this folder is one weapon of your own, made by COMBINING the mod's built-in weapons.
            No code needed. The weapons show up in the Stellar Remote's menu under the family "Custom".

            To try the example: rename example_meteor_storm.json.disabled to example_meteor_storm.json.
            The folder is read when the game starts, when a world is started and when you join a world.

            IMPORTANT - SHARE THE SAME FILES
              The same files must be on the server AND on every player, like a modpack. Weapons are matched
              by FILE NAME: custom weapon number = 200 + its place in this folder's .json files sorted by name.
              A player with different files sees other names in the menu or picks a different weapon.
              Renaming, adding or removing a file changes the numbers after it, so a remote set to a custom
              weapon may switch to another one (or ask you to pick again). At most 56 custom weapons.

            THE FILE
              {
                "name":        {"en": "Meteor Storm", "tr": "Meteor Fırtınası"},   (or just "Meteor Storm")
                "description": {"en": "...", "tr": "..."},
                "icon":        "minecraft:fire_charge",
                "color":       "#FF8800",
                "cooldown":    120,
                "fuel_tier":   3,
                "steps": [
                  {"weapon": "starfall",   "delay": 0,  "offset": [0, 0],    "size": 1.0, "speed": 1.0},
                  {"weapon": "black_moon", "delay": 60, "offset": [20, -10], "size": 0.5}
                ]
              }

            Only "steps" is required; everything else has a default.
              name         Text, or one text per language: "en", "tr", "de", ... (or full codes like "tr_tr").
                           The player's language is used, else "en". Default: the file name ("meteor_storm" ->
                           "Meteor Storm").
              description  The same, shown in the menu and on the remote's tooltip. Default: empty.
              icon         Any item id ("minecraft:fire_charge", "minecraft:tnt"), or "weapon:<id>" for the icon of a
                           built-in weapon ("weapon:starfall"). Default: the first step's weapon.
              color        "#RRGGBB". Default: the first step's weapon's colour.
              cooldown     Seconds before the remote can fire again (1 - 3600). The server's cooldownScale still
                           applies. Default: the longest cooldown of the steps' weapons.
              fuel_tier    1 - 5: which fuel bill a cast costs in survival (the same table as the built-in weapons,
                           1 = redstone and gunpowder ... 5 = a nether star). Default: the highest tier of the steps.
              steps        1 to 12 steps. Each one fires a built-in weapon, with its normal effect for everyone:
                weapon     The built-in weapon's id (see the list below). An unknown id makes the whole file invalid.
                delay      Ticks after firing (20 ticks = 1 second), 0 - 1200. Default 0.
                offset     [x, z] in blocks from the point you aim at, turned with the way you face:
                           x = to your right (negative = left), z = forward (negative = back towards you). Default [0, 0].
                size       Multiplies this step's power on top of the server's powerScale (0.1 - 10). Default 1.
                speed      How fast this step plays: 0.5, 0.75, 1, 1.5, 2 or 3. Default 1.

            How a cast works: the steps go off in order of their delay. The first one (the earliest; on a tie the one
            listed first) plays your cinematic film; the others play their effects without taking the camera. Damage
            comes from each step's own weapon, so the server's Damage settings and caster immunity work as usual.
            The first step's weapon decides how far you can aim. Steps that are still waiting are cancelled when the
            world closes, and skipped if you leave the game.

            A file that cannot be read is skipped and the reason is written to the game log (logs/latest.log),
            lines starting with [Astral Ordnance]. Comments (// ...) are allowed in the files.

            BUILT-IN WEAPON IDS
            """ + ids() + "\n";

    private static String ids() {
        StringBuilder b = new StringBuilder();
        String line = " ";
        for (WeaponType t : WeaponType.values()) {
            // Wraps at 100 characters; the + 2 covers the space and the comma. Every id but the
            // last gets a comma.
            if (line.length() + t.id.length() + 2 > 100) {
                b.append(line).append('\n');
                line = " ";
            }
            line += " " + t.id + (t.ordinal() < WeaponType.values().length - 1 ? "," : "");
        }
        return b.append(line).append('\n').toString();
    }
}
