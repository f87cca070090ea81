package com.obbevio.astral.client;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.CustomWeapons;
import com.obbevio.astral.Fuel;
import com.obbevio.astral.Tuning;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The Astral Menu: category rail, weapon grid, detail panel with tuner, and a
 * settings page, drawn from nothing but rectangles, icons and text through a
 * {@link Canvas}.
 */
public final class MenuView {

    /** The cap heights text is cut at, and the size a requested size draws at. */
    public static final class Type {
        /** The cap heights that have their own cut, smallest first. */
        public static final float[] CUT_PX = {13.5f, 18f, 27f, 36f, 54f, 72f};

        /** The size drawn for anything below {@link #PIXEL_BELOW}. */
        public static final float PIXEL_PX = 9.0f;

        /** Sizes under this fall back to {@link #PIXEL_PX}. */
        public static final float PIXEL_BELOW = PIXEL_PX + 1.5f;

        /** How far above a cut, relatively, a size still snaps to it. */
        public static final float SNAP = 1.06f;

        private Type() {}

        /** The index of the cut a size draws at, or -1 below {@link #PIXEL_BELOW}. */
        public static int cut(float px) {
            // Sizes under 10.5 (9 + 1.5) have no cut and draw at the pixel size.
            if (px < PIXEL_BELOW) return -1;
            // Sizes from 10.5 up to the smallest cut all use cut 0, so 12 draws at 13.5.
            if (px < CUT_PX[0]) return 0;
            for (int i = 0; i < CUT_PX.length; i++) {
                // A size snaps down to a cut only when it is at most 6% above it: 18 to 19.08 all
                // draw at 18.
                if (CUT_PX[i] <= px && px <= CUT_PX[i] * SNAP) return i;
            }
            // Between cuts: the first cut not well below the size.
            int i = 0;
            while (i < CUT_PX.length - 1 && CUT_PX[i] < px * 0.9f) i++;
            // Only the cut index rounds up here; drawn keeps the requested size between cuts.
            return i;
        }

        /** The cap height a size draws at: snapped to a cut when close above it. */
        public static float drawn(float px) {
            // Examples: 9 draws at 9, 12 at 13.5, 18.5 at 18, and 22 at 22 itself, because it is
            // not within 6% above any cut.
            int c = cut(px);
            if (c < 0) return PIXEL_PX;
            if (px < CUT_PX[0]) return CUT_PX[0];
            // The snap test is repeated because cut can return a cut the size is not close to.
            // That index picks a font cut; it does not pick the drawn size.
            return CUT_PX[c] <= px && px <= CUT_PX[c] * SNAP ? CUT_PX[c] : px;
        }
    }

    /** The drawing this menu needs from wherever calls it. */
    public interface Canvas {
        /** Solid ARGB rectangle. */
        void fill(float x0, float y0, float x1, float y1, int argb);

        /** Width of {@code s} drawn at this size. */
        float width(String s, float size);

        /** Text whose top edge sits at {@code y}. */
        void text(String s, float x, float y, float size, int argb);

        /** A weapon icon by its id. */
        void icon(String id, float x, float y, float size);

        /** Restricts drawing to a rectangle until {@link #unclip}. */
        void clip(float x0, float y0, float x1, float y1);

        /** Clears the clipping rectangle. */
        void unclip();

        /** A translation-key lookup. */
        String tr(String key, Object... args);

        /** How many of an item the player holds; unlimited where the canvas cannot tell. */
        default int have(String item) { return Integer.MAX_VALUE; }

        /** Whether fuel costs apply here. */
        default boolean paysFuel() { return true; }

        /** Whether this canvas can draw item icons. */
        default boolean items() { return false; }

        /** One item icon; ignored where {@link #items} is false. */
        default void item(String id, float x, float y, float size) {}

        /** The language the canvas is drawing for. */
        default String lang() { return "en_us"; }

        /** The height {@link #text} gives one line of that size. */
        default float line(float size) { return size; }

    }

    /**
     * "all" must stay first and "custom" last: filter 0 means no filter, CUSTOM is the last index,
     * and chips() hides the custom chip by dropping the last entry.
     */
    private static final String[] CATEGORIES = {"all", "realm", "impact", "orbital", "planet", "alien", "champion", "rift", "giant", "creature", "nature", "ordnance", "villain", "custom"};

    /** Accent colour of each category, index for index with {@link #CATEGORIES}. */
    private static final int[] CATEGORY_COLOR = {0xEAF0FF, 0x9A6AFF, 0xFF3B2A, 0x66E0FF, 0xFFD27A, 0xC6FF3C, 0xFF7AB8, 0xB45CFF, 0xFFB03C, 0x3CD6A0, 0x4AA8FF, 0xFF5A3C, 0xD8323C, 0xF08CFF};

    /**
     * This index is valid only while "custom" is the last category.
     */
    private static final int CUSTOM = CATEGORIES.length - 1;

    /** {@link WeaponType#values()} copied once — grids index it tile by tile. */
    private static final WeaponType[] BUILT_IN = WeaponType.values();

    /**
     * RGB only; argb() adds the alpha when drawing.
     */
    private static final int BG = 0x070A14;
    private static final int PANEL = 0x10162A;
    private static final int PANEL_HOT = 0x1A2340;
    private static final int LINE = 0x242F4E;
    private static final int BRIGHT = 0xEAF0FF;
    private static final int DIM = 0x8C97B4;
    private static final int FAINT = 0x566080;

    public static final int NEED_W = 1840;

    /**
     * Top of the brand line in sheet units, before the intro slide.
     */
    private static final int HEAD = 100;
    private static final int TOP = 234;
    private static final int RAIL_W = 230;
    private static final int GRID_LEFT = 270;
    private static final int TILE_W = 142;
    private static final int TILE_H = 128;
    private static final int GAP = 14;
    private static final int COLS = 6;
    private static final int ROWS = 5;
    /**
     * 6 × 142 + 5 × 14 = 922 units wide, so the grid ends at 1192, before the scrollbar at 1212
     * and the detail panel at 1260.
     */
    private static final int GRID_W = TILE_W * COLS + GAP * (COLS - 1);
    /**
     * 5 × 128 + 4 × 14 = 696 units tall, so the grid spans y 234 to 930.
     */
    private static final int GRID_H = TILE_H * ROWS + GAP * (ROWS - 1);
    private static final int DETAIL_LEFT = 1260;
    private static final int DETAIL_W = 500;
    private static final int CHIP_H = 42;
    private static final int TUNE_H = 120;
    /**
     * Measured from TOP, and tuneY adds TOP again, so tuner row 0 sits at 234 + 234 + 418 = 886.
     */
    private static final int TUNE_TOP = TOP + 418;
    private static final int TUNE_ROW = 32;
    private static final int TUNE_BTN = 26;
    /** Tuner height and row pitch when it shows four rows. */
    private static final int TUNE_H4 = 144;
    private static final int TUNE_ROW4 = 30;
    /**
     * Row kinds, used as indices into TUNES.
     */
    private static final int SIZE = 0;
    private static final int DAMAGE = 1;
    private static final int SPEED = 2;
    private static final int AREA = 3;
    private static final String[] TUNES = {"size", "damage", "speed", "area"};

    /** Default offset of the tuner's tracks from the detail panel's left edge. */
    private static final int SLIDE_X0 = 132;

    /** How far before the detail panel's right edge the damage track ends. */
    private static final int SLIDE_END = 200;

    /** Whether this side may change the tuning shown in the detail panel. */
    public static BooleanSupplier HOST = () -> true;

    /** The custom weapons, and each one by its index offset from 200. */
    private final List<CustomWeapons.Def> customs;
    /**
     * Custom indices must lie in 200 to 255. An index outside that range throws here, and the 256
     * hover slots cover the same range.
     */
    private final CustomWeapons.Def[] customAt = new CustomWeapons.Def[56];

    /** Indices shown by the current filter, in display order. */
    private final List<Integer> shown = new ArrayList<>();

    /** How many weapons belong to each category. */
    private final int[] counts = new int[CATEGORIES.length];

    /**
     * A built-in ordinal or custom index, or -1 when none was given or it is unknown.
     */
    private final int current;

    /** The selected category chip. */
    private int filter;

    /**
     * Ticks since opening, fractional. It drives every intro and idle animation.
     */
    private float openTime;

    /** Scroll in rows, animated toward {@link #scrollTo}. */
    private float scroll;
    /**
     * The whole-row target. Keys, paging and slot lookup use this value, not the animated scroll.
     */
    private int scrollTo;

    /** Per-weapon hover amounts so the highlight glides instead of snapping. */
    private final float[] hover = new float[256];
    /** Hover amounts for the category chips. */
    private final float[] chipHover = new float[CATEGORIES.length];

    /** Logical sheet width; layout centers the full page inside it. */
    private float canvasW = 1920;
    /**
     * (1920 − 1760) / 2: the page centred on the default sheet.
     */
    private float left = 80;

    /** Settings replaces the library in place; the rail and title stay. */
    private boolean settings;

    /** A setting was changed; {@link #takeChanged} reports and clears it. */
    private boolean changed;

    /** Gear button bounds from the last frame, for hit tests. */
    private float gearX0 = -1, gearY0, gearX1 = -1, gearY1;
    private float gearHover, backHover;

    /**
     * One slot per settings row.
     */
    private final float[] rowHover = new float[4];
    /** Hover amounts of the tuner's minus and plus buttons, two per row. */
    private final float[] tuneHover = new float[8];
    /** The damage slider is being dragged; {@link #release} ends it. */
    private boolean sliding;
    /** Hover amount of the slider's knob. */
    private float slideHover;
    /**
     * Recomputed by tune() each frame from the label widths. Hit tests between frames use the last
     * drawn value.
     */
    private float tuneX = SLIDE_X0;

    /** Whether the area row's words are too wide for the value column, moving its minus button inward. */
    private boolean areaWide;

    private static final String[] QUALITIES = {"low", "medium", "high"};

    /** Height of the settings page head. */
    private static final int SET_HEAD = 104;
    private static final int ROW_H = 96;
    private static final int ROW_GAP = 10;
    private static final int SEG_W = 116, SEG_H = 42;
    /** Narrowest width of the on/off switch. */
    private static final int SWITCH_W = 104;

    /**
     * Starting at -1 makes backAt miss every point until the settings page has been drawn once.
     */
    private float backX1 = -1, backX0;

    public MenuView(int current) {
        this.customs = CustomWeapons.all();
        for (CustomWeapons.Def d : customs)
            customAt[d.index - 200] = d;
        // An unknown index is stored as -1, so everything downstream sees either a valid index or
        // none.
        this.current = valid(current) ? current : -1;
        for (WeaponType t : BUILT_IN) {
            // Slot 0 ("all") counts every built-in weapon. category(WeaponType) never returns
            // "custom", so built-ins never add to the custom count.
            counts[0]++;
            for (int i = 1; i < CATEGORIES.length; i++)
                if (category(t).equals(CATEGORIES[i])) counts[i]++;
        }
        // Customs are added afterwards, to "all" and to their own chip only.
        counts[0] += customs.size();
        counts[CUSTOM] = customs.size();
        refilter();
        if (this.current >= 0) {
            // Open with the current weapon on the second visible row where possible.
            scrollTo = Math.max(0, Math.min(maxScroll(), (shown.indexOf(this.current) / COLS) - 1));
        }
        scroll = scrollTo;
    }

    public MenuView(WeaponType current) {
        this(current == null ? -1 : current.ordinal());
    }

    /** A built-in index or the index of a known custom weapon. */
    private boolean valid(int index) {
        // && binds tighter than ||: this reads as "in the built-in range, or a known custom".
        return index >= 0 && index < BUILT_IN.length || custom(index) != null;
    }

    /** The definition under an index, or null for a built-in / unknown one. */
    private CustomWeapons.Def custom(int index) {
        // isCustom is checked first so the array is indexed only for custom indices.
        return CustomWeapons.isCustom(index) ? customAt[index - 200] : null;
    }

    private static WeaponType builtIn(int index) {
        return index >= 0 && index < BUILT_IN.length ? BUILT_IN[index] : null;
    }

    private int color(int index) {
        CustomWeapons.Def d = custom(index);
        // The index is clamped, so -1 falls back to the first built-in's colour.
        return d != null ? d.color : BUILT_IN[Math.max(0, Math.min(BUILT_IN.length - 1, index))].color;
    }

    /** A custom weapon carries its own name per language. */
    private String name(Canvas g, int index) {
        CustomWeapons.Def d = custom(index);
        return d != null
                ? d.name(g.lang())
                : g.tr("weapon.astralordnance." + BUILT_IN[Math.max(0, index)].id);
    }

    /**
     * The flavour text a weapon shows. A custom with none of its own is
     * described by its chain of steps.
     */
    private String description(Canvas g, int index) {
        CustomWeapons.Def d = custom(index);
        if (d == null)
            return g.tr("weapon.astralordnance." + BUILT_IN[Math.max(0, index)].id + ".desc");
        String own = d.desc(g.lang());
        if (!own.isBlank()) return own;
        StringBuilder b = new StringBuilder();
        for (CustomWeapons.Step st : d.steps) {
            // Steps are joined with arrows, e.g. "Comet → Starfall", in step order.
            if (b.length() > 0) b.append(" \u2192 ");
            b.append(g.tr("weapon.astralordnance." + st.weapon.id));
        }
        return b.toString();
    }

    /**
     * The icon a weapon shows. A custom weapon with an icon item shows that item
     * where the canvas can draw items, otherwise a weapon icon.
     */
    private void icon(Canvas g, int index, float x, float y, float size) {
        CustomWeapons.Def d = custom(index);
        if (d == null) {
            g.icon(BUILT_IN[Math.max(0, index)].id, x, y, size);
            return;
        }
        String item = d.iconItem();
        if (item != null && g.items()) {
            // An 8% inset on each side: a 56 icon draws its item at 47.04, offset 4.48.
            float in = size * 0.08f;
            g.item(item, x + in, y + in, size - 2 * in);
        } else {
            WeaponType w = d.iconWeapon();
            // Without an icon weapon, the lead step's weapon stands in.
            g.icon((w != null ? w : d.lead()).id, x, y, size);
        }
    }

    /**
     * Any id not listed here falls into "rift", so a new built-in lands there until it is added to
     * a case.
     */
    public static String category(WeaponType type) {
        return switch (type.id) {
            case "orbital_lance", "starfall", "sunfire", "black_moon", "kinetic_rods",
                 "supernova", "halo", "little_sun", "annihilation", "galaxy",
                 "skyrail", "galactic_beam", "seven_stars", "black_hole_jet",
                 "galaxy_collision", "gamma_burst" -> "orbital";
            case "abyss", "ember_throne", "void_herald" -> "realm";
            case "red_sky", "final_cut", "heavens_drum", "blue_giant" -> "impact";
            case "ring_saw", "alignment", "orrery", "world_breaker", "comet", "eclipse",
                 "moonfall", "asteroid_belt", "marsfall", "sunkiller", "saturnfall",
                 "jupiterfall", "gravity_shredder", "planet_eater", "dark_matter",
                 "multiverse_judgment", "sun_shard"
                    -> "planet";
            case "abduction", "mothership", "saucer_swarm", "tripod", "crop_circle",
                 "xenoform", "visitor" -> "alien";
            case "star_colossus", "cinder", "quad_brute", "prism_knight", "blur",
                 "boulderback", "frost_moth", "chorus", "machine_bloom", "thornroot",
                 "meteor_punch", "world_piercer", "clash", "fission", "celestial"
                    -> "champion";
            case "titan_hammer", "titan_blade", "titan_stomp", "decimate", "stone_idol",
                 "iron_colossus", "trade_offer", "colossal_creeper", "uproot", "jaeger",
                 "war_titan", "titan_legion", "storm_titan", "siege_titan", "titan_drop"
                    -> "giant";
            case "wyrm", "leviathan", "behemoth", "araz", "white_eyes", "all_seeing_eye",
                 "ghast_barrage", "wither", "sonic_boom", "wolf_pack", "borrowed_land",
                 "slingshot", "world_serpent", "phoenix", "kraken", "sky_wolf", "valkyries"
                    -> "creature";
            case "tempest", "glacier", "tsunami", "tornado", "fissure", "volcano",
                 "world_tree", "sky_father", "ice_age", "volcano_ring" -> "nature";
            case "mushroom_cloud", "carpet_bombing", "bunker_buster", "gunship",
                 "dreadnought", "mega_tnt", "fuse_rings", "arrow_storm", "time_bomb",
                 "seismic_charge" -> "ordnance";
            case "iron_tyrant", "patriot", "jester", "magnetar", "void_conqueror" -> "villain";
            default -> "rift";
        };
    }

    private String category(int index) {
        return custom(index) != null ? "custom" : category(BUILT_IN[Math.max(0, index)]);
    }

    private int categoryColor(int index) {
        String c = category(index);
        // The search starts at 1 because "all" is never a weapon's own category. An unmatched name
        // takes the "all" colour.
        for (int i = 1; i < CATEGORIES.length; i++) if (CATEGORIES[i].equals(c)) return CATEGORY_COLOR[i];
        return CATEGORY_COLOR[0];
    }

    private void refilter() {
        shown.clear();
        // shown holds weapon indices, not tile positions: built-ins in ordinal order, then
        // customs.
        for (WeaponType t : BUILT_IN) if (filter == 0 || category(t).equals(CATEGORIES[filter])) shown.add(t.ordinal());
        // Custom weapons show under "all" and their own category only.
        if (filter == 0 || filter == CUSTOM)
            for (CustomWeapons.Def d : customs) shown.add(d.index);
    }

    /** Chips on the rail: the custom chip is hidden while there are no custom weapons. */
    private int chips() { return customs.isEmpty() ? CATEGORIES.length - 1 : CATEGORIES.length; }
    /**
     * Rounds up: 31 weapons make 6 rows.
     */
    private int rows() { return (shown.size() + COLS - 1) / COLS; }
    /**
     * 6 rows against 5 visible allow 1 row of scroll; 5 or fewer allow none.
     */
    private int maxScroll() { return Math.max(0, rows() - ROWS); }

    public void layout(float sheetWidth) {
        canvasW = sheetWidth;
        // 1760 is the full page width from the rail to the detail panel's right edge. A sheet
        // narrower than that gives a negative left.
        left = (canvasW - 1760) / 2;
    }

    private float tileX(int index) { return left + GRID_LEFT + (index % COLS) * (TILE_W + GAP); }
    /**
     * Uses the animated scroll, so tiles sit at fractional positions while scrolling.
     */
    private float tileY(int index) { return TOP + (index / COLS - scroll) * (TILE_H + GAP); }

    private int tileIndexAt(double mx, double my) {
        // Points outside the visible grid band miss, even over a tile scrolled out under the clip.
        if (my < TOP || my > TOP + GRID_H) return -1;
        for (int i = 0; i < shown.size(); i++) {
            float x = tileX(i), y = tileY(i);
            if (mx >= x && mx < x + TILE_W && my >= y && my < y + TILE_H) return i;
        }
        return -1;
    }

    private int chipAt(double mx, double my) {
        if (mx < left || mx > left + RAIL_W || my < TOP) return -1;
        // One chip per CHIP_H band from TOP. Bands past the last shown chip miss.
        int i = (int) ((my - TOP) / CHIP_H);
        return i < chips() ? i : -1;
    }

    /** Weapon index under the cursor, or -1. */
    public int tileAt(double mx, double my) {
        if (settings) return -1;
        int i = tileIndexAt(mx, my);
        // Converts the tile position back to a weapon index.
        return i < 0 ? -1 : shown.get(i);
    }

    /** A click on a category chip; it also leaves the settings page. */
    public boolean clickCategory(double mx, double my) {
        int c = chipAt(mx, my);
        // A chip click while settings is open returns to the library and selects there.
        if (c >= 0 && settings) { settings = false; setFilter(c); return true; }
        return c >= 0 && setFilter(c);
    }

    /** Selects a category and scrolls back to the top; false when it was already selected. */
    private boolean setFilter(int to) {
        if (to == filter) return false;
        filter = to;
        refilter();
        scrollTo = 0;
        // The animated scroll jumps too, so a new category never slides in from the old position.
        scroll = 0;
        return true;
    }

    public void cycleCategory(int by) {
        if (settings) { settings = false; return; }
        // Adding chips() first keeps the sum non-negative: from 0, by −1 with 14 chips lands on
        // 13.
        setFilter((filter + by + chips()) % chips());
    }

    /** Scrolls by whole rows, clamped to the list. */
    public void scrollBy(int rows) {
        scrollTo = Math.max(0, Math.min(maxScroll(), scrollTo + rows));
    }

    /** Rows of tiles visible at once. */
    public int pageRows() { return ROWS; }

    /** Weapon index at a numbered slot of the visible page, or -1. */
    public int slot(int slot) {
        // Slot 0 is the first tile of the page being scrolled to. Tiles label slots 1 to 9 and
        // then 0, so the tenth slot shows 0.
        int i = scrollTo * COLS + slot;
        return settings || slot < 0 || i >= shown.size() ? -1 : shown.get(i);
    }

    /** Whether the settings page is open. */
    public boolean inSettings() { return settings; }

    /** Opens or closes the settings page. */
    public void openSettings(boolean open) { settings = open; }

    /** Whether a setting changed since the last call; clears the flag. */
    public boolean takeChanged() { boolean was = changed; changed = false; return was; }

    /** Clicks on the gear, the back button and the settings rows; outside settings, on the tuner. */
    public boolean clickSettings(double mx, double my) {
        // The gear is tested first so it toggles in both views. Its bounds start at -1, so nothing
        // hits it before the first draw.
        if (mx >= gearX0 && mx < gearX1 && my >= gearY0 && my < gearY1) {
            settings = !settings;
            return true;
        }
        if (!settings) return clickTune(mx, my);
        if (backAt(mx, my)) { settings = false; return true; }
        int row = rowAt(mx, my);
        if (row < 0) return false;
        AstralConfig c = AstralConfig.INSTANCE;
        switch (row) {
            case 0 -> {
                // A click on a segment picks it; elsewhere on the row steps to the next quality.
                int seg = segmentAt(mx);
                // Wraps from the last quality back to the first, since QUALITIES has three
                // entries.
                c.quality = QUALITIES[seg >= 0 ? seg : (Quality.level() + 1) % 3];
            }
            case 1 -> c.cinematics = !c.cinematics;
            case 2 -> c.screenEffects = !c.screenEffects;
            default -> c.bloom = !c.bloom;
        }
        changed = true;
        return true;
    }

    /** The weapon the tuner edits: the current built-in one, the first when none is picked, null for a custom. */
    private WeaponType tuned() { return current < 0 ? BUILT_IN[0] : builtIn(current); }

    /** The discrete values a size, damage or speed row steps through. */
    private static double[] steps(int kind) {
        return kind == SIZE ? Tuning.SIZES : kind == DAMAGE ? Tuning.DAMAGES : Tuning.SPEEDS;
    }

    /** How many of a row's steps may be chosen: size up to the configured limit,
     *  damage without the last step unless instant kills are allowed. */
    private static int allowed(int kind) {
        AstralConfig c = AstralConfig.INSTANCE;
        // Size offers only the steps up to the configured limit.
        if (kind == SIZE) return Tuning.count(Tuning.SIZES, c.sizeLimit());
        // The last damage step is offered only when instant kills are allowed.
        if (kind == DAMAGE) return c.allowInstantKill ? Tuning.DAMAGES.length : Tuning.DAMAGES.length - 1;
        return Tuning.SPEEDS.length;
    }

    private static double tuneValue(WeaponType type, int kind) {
        AstralConfig.Tune t = AstralConfig.INSTANCE.tune(type);
        return kind == SIZE ? t.size : kind == DAMAGE ? t.damage : t.speed;
    }

    /** The step a weapon's value sits on, clamped to the allowed steps. */
    private static int tuneIndex(WeaponType type, int kind) {
        // A stored value past the allowed steps shows, and steps from, the last allowed step.
        return Math.min(allowed(kind) - 1, Tuning.index(steps(kind), tuneValue(type, kind)));
    }

    /**
     * The rows a weapon's tuner draws: size and speed always, damage when the
     * weapon deals damage. Multiverse Judgment shows the area row instead of
     * damage for the host.
     */
    private static int[] kinds(WeaponType type) {
        // Multiverse Judgment never has a damage row. Only the host sees its area row.
        if (type == WeaponType.MULTIVERSE_JUDGMENT)
            return HOST.getAsBoolean() ? new int[]{SIZE, SPEED, AREA} : new int[]{SIZE, SPEED};
        // A null type gets three rows, so a custom's step list uses the three-row pitch.
        return type == null || AstralConfig.hasDamage(type)
                ? new int[]{SIZE, DAMAGE, SPEED} : new int[]{SIZE, SPEED};
    }

    private static int tuneRows(WeaponType type) { return kinds(type).length; }

    private static int tuneH(WeaponType type) { return tuneRows(type) == 4 ? TUNE_H4 : TUNE_H; }

    private float tuneY(WeaponType type, int row) {
        // With three rows the pitch is 32: rows at 886, 918 and 950.
        return TOP + TUNE_TOP + row * (tuneRows(type) == 4 ? TUNE_ROW4 : TUNE_ROW);
    }

    /** -1 or 1 for the minus or plus button of a tuner row under the cursor, else 0. */
    private int tuneButton(int row, double mx, double my) {
        float x1 = left + DETAIL_LEFT + DETAIL_W, y = tuneY(tuned(), row);
        // 3 units of slack above and below the 26-unit button.
        if (my < y - 3 || my >= y + TUNE_BTN + 3) return 0;
        int[] k = kinds(tuned());
        boolean wide = areaWide && row < k.length && k[row] == AREA;
        // Hit boxes are 34 wide around the 26-wide buttons drawn at x1 − 186, x1 − 90 (wide area)
        // and x1 − 56.
        if (wide ? mx >= x1 - 94 && mx < x1 - 60 : mx >= x1 - 190 && mx < x1 - 156) return -1;
        if (mx >= x1 - 60 && mx < x1 - 26) return 1;
        return 0;
    }

    /** The tuner row of the damage slider, or -1. */
    private int damageRow() {
        int[] k = kinds(tuned());
        for (int i = 0; i < k.length; i++) if (k[i] == DAMAGE) return i;
        return -1;
    }

    private float slideX0() { return left + DETAIL_LEFT + tuneX; }
    /** Where the damage track ends. See {@link #SLIDE_END}. */
    private float slideX1() { return left + DETAIL_LEFT + DETAIL_W - SLIDE_END; }

    private boolean onSlider(double mx, double my) {
        int row = damageRow();
        if (row < 0) return false;
        float y = tuneY(tuned(), row);
        // The track's hit area ends at x1 − 192, just short of the minus button at x1 − 190, so a
        // press never hits both.
        return my >= y - 4 && my < y + TUNE_BTN + 4 && mx >= slideX0() - 8 && mx <= slideX1() + 8;
    }

    /** Moves the damage value to the track mark nearest the cursor, within the allowed steps. */
    private void slideTo(double mx) {
        WeaponType type = tuned();
        int n = allowed(DAMAGE), stops = Tuning.DAMAGES.length;
        // Fraction along the track. The max(1, …) keeps a zero or reversed track from dividing by
        // zero.
        double f = (mx - slideX0()) / Math.max(1, slideX1() - slideX0());
        // Rounds to the nearest of all marks, including greyed ones. With 11 stops, a fraction of
        // 0.47 gives 4.7 and rounds to 5.
        int to = (int) Math.round(Math.max(0, Math.min(1, f)) * (stops - 1));
        // A greyed mark clamps to the last allowed step.
        to = Math.max(0, Math.min(n - 1, to));
        // Without this, every drag frame would write the config and raise changed.
        if (to == tuneIndex(type, DAMAGE)) return;
        set(type, DAMAGE, Tuning.DAMAGES[to]);
    }

    /** Stores a tuning value; a tune back at all defaults is dropped from the config. */
    private void set(WeaponType type, int kind, double v) {
        AstralConfig c = AstralConfig.INSTANCE;
        AstralConfig.Tune t = c.tuneOf(type);
        if (kind == SIZE) t.size = v;
        else if (kind == DAMAGE) t.damage = v;
        else t.speed = v;
        // 1 is the default for all three values. A tune back at 1, 1, 1 is dropped by id.
        if (t.size == 1 && t.damage == 1 && t.speed == 1) c.tuning.remove(type.id);
        changed = true;
    }

    /** Clicks on the damage slider or a row's minus/plus buttons; only for the host. */
    private boolean clickTune(double mx, double my) {
        // Only the host may tune, and never a custom weapon.
        if (!HOST.getAsBoolean() || tuned() == null) return false;
        WeaponType type = tuned();
        // The slider takes the press first and starts a drag that release() ends.
        if (onSlider(mx, my)) { sliding = true; slideTo(mx); return true; }
        int[] k = kinds(type);
        for (int row = 0; row < k.length; row++) {
            int by = tuneButton(row, mx, my);
            if (by == 0) continue;
            // Minus always means local and plus world-wide, whatever the current setting.
            if (k[row] == AREA) { AstralConfig.INSTANCE.judgmentWorldWide = by > 0; changed = true; return true; }
            int to = tuneIndex(type, k[row]) + by;
            // A disabled button spends the click rather than passing it through to a tile.
            if (to < 0 || to >= allowed(k[row])) return true;
            set(type, k[row], steps(k[row])[to]);
            return true;
        }
        return false;
    }

    /** Drag while the slider is held; reports whether it was moved. */
    public boolean dragTo(double mx, double my) {
        // A drag ends silently if settings opens, hosting stops or the damage row disappears
        // mid-drag.
        if (!sliding || settings || !HOST.getAsBoolean() || tuned() == null || damageRow() < 0) return false;
        slideTo(mx);
        return true;
    }

    /** Button lift: the slider lets go. */
    public boolean release() {
        boolean was = sliding;
        sliding = false;
        return was;
    }

    private float pageX0() { return left + GRID_LEFT; }
    private float pageX1() { return left + 1760; }

    /** Top of a settings row. */
    private float rowY(int row) { return TOP + 134 + row * (ROW_H + ROW_GAP); }

    private int rowAt(double mx, double my) {
        // The 24-unit margin matches the inset of the drawn rows.
        if (mx < pageX0() + 24 || mx > pageX1() - 24) return -1;
        for (int i = 0; i < 4; i++) {
            float y = rowY(i);
            if (my >= y && my < y + ROW_H) return i;
        }
        return -1;
    }

    /** Segment index under a cursor on the quality row, or -1. */
    private int segmentAt(double mx) {
        // Three 116-wide segments ending 52 units before the page edge, the same place
        // settingsPage draws them.
        float w = SEG_W * QUALITIES.length, x0 = pageX1() - 52 - w;
        if (mx < x0 || mx >= x0 + w) return -1;
        return (int) ((mx - x0) / SEG_W);
    }

    /** Whether the cursor sits on the back button. */
    private boolean backAt(double mx, double my) {
        float y = TOP + 34;
        return mx >= backX0 && mx < backX1 && my >= y && my < y + 40;
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is clamped to 0 to 255 and bits above the RGB are dropped, so any colour can be
        // passed.
        return (Math.max(0, Math.min(255, (int) (alpha * 255))) << 24) | (rgb & 0xFFFFFF);
    }

    /** Linear per-channel blend of two RGB colours. */
    private static int mix(int from, int to, float t) {
        // Linear per channel and truncated: mixing black to white at 0.5 gives 127 per channel.
        int r = (int) (((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t);
        int g = (int) (((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t);
        int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** A filled rectangle, skipped when nearly transparent. */
    private static void rect(Canvas g, float x0, float y0, float x1, float y1, int argb) {
        // Under 4/255 alpha nothing visible would be drawn, so the call is skipped.
        if (argb >>> 24 < 4) return;
        g.fill(x0, y0, x1, y1, argb);
    }

    /**
     * A rounded rectangle drawn with rectangles only: each corner is a stack
     * of horizontal strips inset along the arc, and the body fills between.
     */
    private static void round(Canvas g, float x0, float y0, float x1, float y1, float r, int argb, int strips) {
        if (argb >>> 24 < 4) return;
        // r is clamped to half the shorter side; a larger radius would make the corner bands
        // overlap.
        r = Math.min(r, Math.min(x1 - x0, y1 - y0) / 2);
        // One strip per unit of radius at most, so a strip is never thinner than about a unit: r =
        // 10 with 4 strips gives 2.5-unit strips.
        int n = Math.max(1, Math.min(strips, Math.round(r)));
        float h = r / n;
        for (int i = 0; i < n; i++) {
            // Arc inset at each strip's midline.
            float dy = r - (i + 0.5f) * h;
            // For r = 10, strip 0: dy = 8.75, so the inset is 10 − √(100 − 76.56) ≈ 5.16.
            float inset = r - (float) Math.sqrt(Math.max(0, r * r - dy * dy));
            rect(g, x0 + inset, y0 + i * h, x1 - inset, y0 + (i + 1) * h, argb);
            rect(g, x0 + inset, y1 - (i + 1) * h, x1 - inset, y1 - i * h, argb);
        }
        // The body fills between the corner bands. It is empty when r is half the height.
        rect(g, x0, y0 + r, x1, y1 - r, argb);
    }

    private static void round(Canvas g, float x0, float y0, float x1, float y1, float r, int argb) {
        round(g, x0, y0, x1, y1, r, argb, 4);
    }

    /** A rounded outline of width {@code w} around a rounded fill. */
    private static void frame(Canvas g, float x0, float y0, float x1, float y1, float r, float w, int line, int fill) {
        round(g, x0, y0, x1, y1, r, line);
        // The inner radius shrinks by the outline width so the ring stays even around the corners.
        round(g, x0 + w, y0 + w, x1 - w, y1 - w, r - w, fill);
    }

    private static void circle(Canvas g, float x, float y, float r, int argb) {
        round(g, x - r, y - r, x + r, y + r, r, argb, 8);
    }

    /** Text vertically centred on {@code cy}. */
    private static void middle(Canvas g, String s, float x, float cy, float size, int argb, int align) {
        float line = g.line(size);
        // The top goes 40% of a line above the centre: a 17-unit line starts 6.8 above cy.
        textAt(g, s, x, cy - line * 0.5f + line * 0.1f, size, argb, align);
    }

    /** Text laid out in a box of {@code size} height starting at {@code y}. */
    private static void text(Canvas g, String s, float x, float y, float size, int argb, int align) {
        // Centres the font's line in a box of the nominal size. Nothing moves when the two heights
        // are equal.
        textAt(g, s, x, y + (size - g.line(size)) / 2, size, argb, align);
    }

    /** Text at {@code y}, left (-1), centred (0) or right (1) aligned on {@code x}. */
    private static void textAt(Canvas g, String s, float x, float y, float size, int argb, int align) {
        // Alpha under 8 or an empty string draws nothing.
        if (argb >>> 24 < 8 || s.isEmpty()) return;
        // Left-aligned text is never measured.
        float w = align < 0 ? 0 : g.width(s, size);
        g.text(s, align == 0 ? x - w / 2 : align > 0 ? x - w : x, y, size, argb);
    }

    /** Text shrunk to fit {@code max}, and cut with an ellipsis if it still does not. */
    private static void fitted(Canvas g, String s, float x, float y, float size, float max, int argb, int align) {
        float w = g.width(s, size);
        // Scales the size by the overflow: 150 wide against 124 at size 16 drops to 13.23.
        float use = w > max ? size * max / w : size;
        // 2% slack absorbs rounding in the measured width before cutting.
        if (g.width(s, use) > max * 1.02f) s = cut(g, s, use, max);
        // Shifting by half the shrink keeps the smaller text centred in the original box.
        text(g, s, x, y + (size - use) / 2, use, argb, align);
    }

    /** {@code s} shortened with an ellipsis until it fits {@code max}. */
    private static String cut(Canvas g, String s, float size, float max) {
        if (g.width(s, size) <= max) return s;
        int n = s.length();
        while (n > 1 && g.width(s.substring(0, n).stripTrailing() + "\u2026", size) > max) n--;
        return s.substring(0, n).stripTrailing() + "\u2026";
    }

    /** Wrapped lines, at most {@code most}; the last kept line is cut with an ellipsis. */
    private static List<String> wrapAtMost(Canvas g, String s, float size, float width, int most) {
        List<String> lines = wrap(g, s, size, width);
        if (lines.size() <= most) return lines;
        // most = 0 returns no lines at all.
        List<String> kept = new ArrayList<>(lines.subList(0, Math.max(0, most)));
        // The next line is appended before cutting, so the ellipsis always marks text that was
        // dropped.
        if (most > 0) kept.set(most - 1, cut(g, kept.get(most - 1) + " " + lines.get(most), size, width));
        return kept;
    }

    /** Breaks words wider than {@code width} with hyphens. */
    private static String hyphenate(Canvas g, String s, float size, float width) {
        StringBuilder b = new StringBuilder();
        for (String word : s.split(" ")) {
            if (b.length() > 0) b.append(' ');
            // Words of three characters or fewer are never broken.
            while (word.length() > 3 && g.width(word, size) > width) {
                int n = word.length() - 1;
                while (n > 2 && g.width(word.substring(0, n) + "-", size) > width) n--;
                // Each piece keeps at least 2 characters and leaves at least 3 for the rest. A
                // 10-character word breaks after at most 7.
                n = Math.max(2, Math.min(n, word.length() - 3));
                b.append(word, 0, n).append("- ");
                word = word.substring(n);
            }
            b.append(word);
        }
        return b.toString();
    }

    /** Line pitch: the designed one, or more when the font's line is taller. */
    private static float pitch(Canvas g, float size, float design) {
        // One unit above the font's line keeps descenders from touching the next line.
        return Math.max(design, g.line(size) + 1);
    }

    /** Letter-spaced text; returns its width, and only measures when nearly transparent. */
    private static float spaced(Canvas g, String s, float x, float y, float size, float spacing, int argb, int align) {
        // Starting at −spacing leaves no trailing gap after the last letter.
        float total = -spacing;
        float[] w = new float[s.length()];
        for (int i = 0; i < w.length; i++) {
            w[i] = g.width(s.substring(i, i + 1), size);
            total += w[i] + spacing;
        }
        // Callers pass alpha 0 to measure only, as the header, rail and tuner labels do.
        if (argb >>> 24 < 8) return total;
        float at = align == 0 ? x - total / 2 : align > 0 ? x - total : x;
        y += (size - g.line(size)) / 2;
        for (int i = 0; i < w.length; i++) {
            g.text(s.substring(i, i + 1), at, y, size, argb);
            at += w[i] + spacing;
        }
        return total;
    }

    private static List<String> wrap(Canvas g, String s, float size, float width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        // A word wider than the width still gets a line of its own. An empty string yields no
        // lines.
        for (String word : s.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && g.width(longer, size) > width) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    /** The catalogue number shown on tiles, e.g. AO-07 or AO-C03. */
    private static String number(int index) {
        if (CustomWeapons.isCustom(index)) {
            // Customs are numbered from 1: index 200 shows AO-C01.
            int n = index - 200 + 1;
            return "AO-C" + (n < 10 ? "0" : "") + n;
        }
        // Built-ins are numbered from 1: index 0 shows AO-01, and index 9 shows AO-10.
        return "AO-" + (index < 9 ? "0" : "") + (index + 1);
    }

    public void draw(Canvas g, double mx, double my, float partial) {
        openTime += partial;
        // Closes 45% of the remaining gap per tick, so scrolling slows as it arrives.
        scroll += (scrollTo - scroll) * Math.min(1, partial * 0.45f);
        // The intro takes 7 ticks, eased out: halfway through, ease is 0.75.
        float in = Math.min(1, openTime / 7);
        float ease = 1 - (1 - in) * (1 - in);
        int hovered = tileIndexAt(mx, my);
        int hotChip = chipAt(mx, my);
        int hotIndex = hovered >= 0 ? shown.get(hovered) : -1;
        // Every slot eases each frame, so tiles that left the filter still fade out their
        // highlight.
        for (int i = 0; i < hover.length; i++) {
            boolean hot = hotIndex == i;
            hover[i] += ((hot ? 1 : 0) - hover[i]) * Math.min(1, partial * 0.5f);
        }
        for (int i = 0; i < chipHover.length; i++)
            chipHover[i] += ((i == hotChip ? 1 : 0) - chipHover[i]) * Math.min(1, partial * 0.5f);
        float ease2 = Math.min(1, partial * 0.5f);
        boolean onGear = mx >= gearX0 && mx < gearX1 && my >= gearY0 && my < gearY1;
        gearHover += ((onGear ? 1 : 0) - gearHover) * ease2;
        backHover += ((settings && backAt(mx, my) ? 1 : 0) - backHover) * ease2;
        int hotRow = settings ? rowAt(mx, my) : -1;
        for (int i = 0; i < rowHover.length; i++)
            rowHover[i] += ((i == hotRow ? 1 : 0) - rowHover[i]) * ease2;
        // Stays lit for the whole drag, even once the cursor leaves the track.
        boolean slideHot = sliding || !settings && tuned() != null && HOST.getAsBoolean() && onSlider(mx, my);
        slideHover += ((slideHot ? 1 : 0) - slideHover) * ease2;
        for (int i = 0; i < tuneHover.length; i++) {
            // Slot i is row i / 2. Even slots are minus buttons and odd slots plus buttons.
            int by = !settings && tuned() != null && i / 2 < tuneRows(tuned()) ? tuneButton(i / 2, mx, my) : 0;
            tuneHover[i] += ((by == (i % 2 == 0 ? -1 : 1) ? 1 : 0) - tuneHover[i]) * ease2;
        }
        // Detail shows the hovered tile, otherwise the current weapon, otherwise the first
        // built-in.
        int detail = hovered >= 0 ? shown.get(hovered) : current >= 0 ? current : 0;
        // Oversized so the backdrop covers beyond the sheet on any screen shape.
        g.fill(-4000, -4000, canvasW + 4000, 5080, argb(BG, 0.93f * ease));
        stars(g, ease);
        header(g, detail, ease);
        rail(g, ease);
        if (settings) {
            settingsPage(g, ease);
            return;
        }
        g.clip(left + GRID_LEFT - 16, TOP - 12, left + GRID_LEFT + GRID_W + 16, TOP + GRID_H + 12);
        for (int i = 0; i < shown.size(); i++) {
            float y = tileY(i);
            // Tiles with a top outside 92 to 944 lie wholly outside the clip of 222 to 942.
            if (y > 92 && y < 944) tile(g, i, ease);
        }
        g.unclip();
        scrollbar(g, ease);
        detail(g, detail, ease);
    }

    /** A fixed, gently twinkling star field. */
    private void stars(Canvas g, float a) {
        // A fixed seed gives the same stars every frame. Adding or reordering a nextFloat call
        // moves every star.
        Random rnd = new Random(7);
        for (int i = 0; i < 64; i++) {
            float x = rnd.nextFloat() * canvasW;
            float y = rnd.nextFloat() * 1080;
            float s = rnd.nextFloat() < 0.25f ? 3 : 2;
            // The per-star speed and the index as phase keep stars from pulsing together.
            float twinkle = 0.5f + 0.5f * (float) Math.sin(openTime * (0.02 + rnd.nextFloat() * 0.05) + i);
            rect(g, x, y, x + s, y + s,
                    argb(i % 7 == 0 ? 0xFFE2B0 : 0xCFE0FF, a * (0.12f + 0.4f * twinkle * rnd.nextFloat())));
        }
    }

    private void header(Canvas g, int detail, float a) {
        float y = HEAD - (1 - a) * 14;
        float w = spaced(g, g.tr("screen.astralordnance.brand"), left, y, 36, 13, argb(BRIGHT, a), -1);
        spaced(g, g.tr("screen.astralordnance.count", BUILT_IN.length + customs.size()), left + 2, y + 54, 14, 4,
                argb(DIM, a), -1);
        rect(g, left, 192, left + 1760, 193, argb(LINE, a));
        // The accent underline grows with the intro to the brand text's width, in the detail
        // weapon's colour.
        rect(g, left, 191, left + w * a, 194, argb(color(detail), a));
        float gearRight = left + 1760;
        if (current >= 0) {
            // Alpha 0 only measures the label, to size the active-weapon block.
            float named = Math.max(spaced(g, g.tr("screen.astralordnance.active"), 0, 0, 12, 3, 0, 1),
                    g.width(name(g, current), 24));
            // The gear sits 34 units left of the active-weapon text, which starts 82 units in from
            // the right edge.
            gearRight = left + 1760 - 82 - named - 34;
        }
        gear(g, gearRight, y - 2, a);
        if (current >= 0) {
            float x1 = left + 1760;
            frame(g, x1 - 64, y - 6, x1, y + 58, 10, 2, argb(color(current), 0.7f * a), argb(PANEL, a));
            if (a > 0.5f) icon(g, current, x1 - 56, y + 2, 48);
            spaced(g, g.tr("screen.astralordnance.active"), x1 - 82, y + 2, 12, 3, argb(FAINT, a), 1);
            text(g, name(g, current), x1 - 82, y + 24, 24, argb(BRIGHT, a), 1);
        }
    }

    private void rail(Canvas g, float a) {
        float x = left - (1 - a) * 24;
        // Tight layout when any category name would need cutting beside its count.
        boolean tight = false;
        for (int i = 0; i < chips(); i++) {
            String family = g.tr("category.astralordnance." + CATEGORIES[i]);
            // Rail width minus the count, its gaps and the 52-unit name indent.
            float room = RAIL_W - 16 - g.width(String.valueOf(counts[i]), 15) - 8 - 52;
            float fw = g.width(family, 20);
            // The same shrink-then-2% test as fitted, so tight is set exactly when some name would
            // otherwise get an ellipsis.
            if (g.width(family, fw > room ? 20 * room / fw : 20) > room * 1.02f) tight = true;
        }
        // The tight layout drops the counts and pulls the dot and the name leftward.
        float wx = tight ? 16 : 28, wr = tight ? 6 : 8, nx = tight ? 30 : 52;
        for (int i = 0; i < chips(); i++) {
            float y = TOP + i * CHIP_H;
            float h = chipHover[i];
            boolean on = i == filter && !settings;
            if (on) {
                round(g, x, y + 3, x + RAIL_W, y + CHIP_H - 3, 10, argb(PANEL_HOT, a));
                rect(g, x, y + 12, x + 3, y + CHIP_H - 12, argb(CATEGORY_COLOR[i], a));
            } else if (h > 0.02f) {
                round(g, x, y + 3, x + RAIL_W, y + CHIP_H - 3, 10, argb(PANEL, a * h));
            }
            float cy = y + CHIP_H / 2;
            if (on) circle(g, x + wx, cy, wr + 4, argb(CATEGORY_COLOR[i], 0.28f * a));
            circle(g, x + wx, cy, wr, argb(CATEGORY_COLOR[i], (on ? 1 : 0.55f + 0.45f * h) * a));
            rect(g, x + wx - wr / 2, cy - wr + 3, x + wx + 1, cy - wr + 5, argb(0xFFFFFF, 0.45f * a));
            String count = String.valueOf(counts[i]);
            String family = g.tr("category.astralordnance." + CATEGORIES[i]);
            // 214 is the rail width less its 16-unit right margin.
            float room = tight ? 226 - nx : 214 - g.width(count, 15) - 8 - nx;
            fitted(g, family, x + nx, cy - 11, 20, room, argb(on ? BRIGHT : mix(DIM, BRIGHT, h), a), -1);
            if (!tight) text(g, count, x + RAIL_W - 16, cy - 8, 15, argb(on ? DIM : FAINT, a), 1);
        }
        // Key hints go under the last chip, never above 776: with 14 chips they start at 846.
        float y = Math.max(776, TOP + chips() * CHIP_H + 24);
        rect(g, x, y - 18, x + RAIL_W, y - 17, argb(LINE, a));
        String[][] keys = {{"1 \u2013 0", "pick"}, {"\u2190 \u2192", "category"}, {"\u2191 \u2193", "scroll"},
                {"H", "close"}};
        float said = 76;
        // The description column starts past the widest key box plus 12, and never before 76.
        for (String[] key : keys) said = Math.max(said, Math.max(34, g.width(key[0], 14) + 18) + 12);
        for (String[] key : keys) {
            float w = Math.max(34, g.width(key[0], 14) + 18);
            frame(g, x, y, x + w, y + 28, 6, 1.5f, argb(LINE, a), argb(PANEL, a));
            text(g, key[0], x + w / 2, y + 6, 14, argb(DIM, a), 0);
            fitted(g, g.tr("screen.astralordnance.key." + key[1]), x + said, y + 5, 15, RAIL_W - said,
                    argb(FAINT, a), -1);
            y += 40;
        }
    }

    /** The settings button, right-aligned on {@code right}; remembers its bounds for clicks. */
    private void gear(Canvas g, float right, float y, float a) {
        String label = g.tr("screen.astralordnance.settings");
        float pad = 26;
        float tw = g.width(label, 17);
        // Padding on both sides, a 22-unit cog, a 12-unit gap and the label.
        float w = pad * 2 + 22 + 12 + tw;
        float x0 = right - w;
        float h = gearHover;
        int c = 0x9A6AFF;
        // The bounds from this frame are what the next click and hover tests use.
        gearX0 = x0;
        gearY0 = y;
        gearX1 = right;
        gearY1 = y + 56;
        int fill = settings ? mix(PANEL, c, 0.22f) : mix(PANEL, PANEL_HOT, h);
        int ink = settings ? BRIGHT : mix(DIM, BRIGHT, h);
        frame(g, x0, y + 6, right, y + 50, 12, 1.5f, argb(settings ? c : mix(LINE, c, 0.6f * h), a), argb(fill, a));
        cog(g, x0 + pad + 11, y + 28, 11, argb(ink, a), argb(fill, a));
        middle(g, label, x0 + pad + 34, y + 28, 17, argb(ink, a), -1);
    }

    /** A cog: eight teeth around a disc with a hole. */
    private static void cog(Canvas g, float cx, float cy, float r, int argb, int hole) {
        for (int i = 0; i < 8; i++) {
            // Teeth every 45°.
            double ang = 2 * Math.PI * i / 8;
            float tx = cx + (float) Math.cos(ang) * r;
            float ty = cy + (float) Math.sin(ang) * r;
            float t = r * 0.3f;
            rect(g, tx - t, ty - t, tx + t, ty + t, argb);
        }
        circle(g, cx, cy, r * 0.85f, argb);
        circle(g, cx, cy, r * 0.36f, hole);
    }

    private void settingsPage(Canvas g, float a) {
        float x0 = pageX0() + (1 - a) * 24;
        float x1 = pageX1();
        float y0 = TOP;
        float y1 = TOP + GRID_H;
        int accent = 0x9A6AFF;
        AstralConfig c = AstralConfig.INSTANCE;
        frame(g, x0, y0, x1, y1, 16, 1.5f, argb(LINE, a), argb(PANEL, a));
        cog(g, x0 + 52, y0 + 52, 15, argb(accent, a), argb(PANEL, a));
        text(g, g.tr("screen.astralordnance.settings"), x0 + 84, y0 + 26, 34, argb(BRIGHT, a), -1);
        String back = "\u2190  " + g.tr("screen.astralordnance.settings.back");
        float bw = g.width(back, 16) + 44;
        backX1 = x1 - 30;
        backX0 = backX1 - bw;
        fitted(g, g.tr("screen.astralordnance.settings.sub"), x0 + 86, y0 + 68, 15, backX0 - 20 - (x0 + 86),
                argb(DIM, a), -1);
        frame(g, backX0, y0 + 34, backX1, y0 + 74, 20, 1.5f, argb(mix(LINE, accent, 0.5f * backHover), a),
                argb(mix(PANEL, PANEL_HOT, backHover), a));
        text(g, back, backX0 + bw / 2, y0 + 45, 16, argb(mix(DIM, BRIGHT, backHover), a), 0);
        rect(g, x0 + 30, y0 + SET_HEAD, x1 - 30, y0 + SET_HEAD + 1, argb(LINE, a));
        spaced(g, g.tr("screen.astralordnance.settings.client"), x0 + 32, y0 + SET_HEAD + 10, 12, 3, argb(FAINT, a),
                -1);
        // Bloom only shows with screen effects on and a quality above low.
        boolean bloomWorks = c.screenEffects && Quality.level() > 0;
        String[] keys = {"quality", "cinematics", "screen_effects", "bloom"};
        for (int i = 0; i < 4; i++) {
            float ry = rowY(i);
            float rx0 = x0 + 24, rx1 = x1 - 24;
            float h = rowHover[i];
            round(g, rx0, ry, rx1, ry + ROW_H, 12, argb(mix(0x0D1324, PANEL_HOT, h), a));
            boolean dim = i == 3 && c.bloom && !bloomWorks;
            text(g, g.tr("screen.astralordnance.settings." + keys[i]), rx0 + 28, ry + 18, 22, argb(BRIGHT, a), -1);
            String help = g.tr("screen.astralordnance.settings." + keys[i] + (dim ? ".inactive" : ".help"));
            // The quality row reserves 408 units for the 348-unit segment bar and its margins.
            // Switch rows reserve the switch plus 60.
            float helpW = rx1 - rx0 - 28 - (i == 0 ? 408 : switchW(g) + 60);
            float lh = g.line(15);
            float step = pitch(g, 15, 19);
            // Help starts below whichever is lower: its designed spot or the title's foot.
            float top = Math.max(ry + 50 + (15 - lh) / 2, ry + 18 + (22 + g.line(22)) / 2 + 1);
            // Lines that fit above the row bottom, at most 2: with a 15-unit line and a 19-unit
            // pitch, (96 − 3 − 50 − 15) / 19 gives 1, plus 1 makes 2.
            int most = Math.max(0, Math.min(2, (int) ((ry + ROW_H - 3 - top - lh) / step) + 1));
            List<String> lines = wrapAtMost(g, help, 15, helpW, most);
            for (int k = 0; k < lines.size(); k++)
                textAt(g, lines.get(k), rx0 + 28, top + k * step, 15, argb(dim ? 0xC9A8FF : DIM, a), -1);
            float cy = ry + 48;
            if (i == 0) {
                int q = Quality.level();
                float sx = x1 - 52 - SEG_W * QUALITIES.length;
                // 348 is 3 × SEG_W.
                round(g, sx - 2, cy - SEG_H / 2 - 2, sx + 348 + 2, cy + SEG_H / 2 + 2, 23, argb(LINE, a), 8);
                round(g, sx, cy - SEG_H / 2, sx + 348, cy + SEG_H / 2, 21, argb(0x0A0E1A, a), 8);
                float on0 = sx + q * SEG_W;
                round(g, on0 + 3, cy - SEG_H / 2 + 3, on0 + SEG_W - 3, cy + SEG_H / 2 - 3, 18, argb(accent, a), 8);
                for (int k = 0; k < 3; k++)
                    text(g, g.tr("screen.astralordnance.settings.quality." + QUALITIES[k]), sx + k * SEG_W + SEG_W / 2,
                            cy - 9, 17, argb(k == q ? 0x0A0E1A : DIM, a), 0);
            } else {
                boolean on = i == 1 ? c.cinematics : i == 2 ? c.screenEffects : c.bloom;
                toggle(g, x1 - 52 - switchW(g), cy, on, dim, accent, a);
            }
        }
        float sy = rowY(4) + 12;
        rect(g, x0 + 30, sy - 12, x1 - 30, sy - 11, argb(LINE, a));
        spaced(g, g.tr("screen.astralordnance.settings.server"), x0 + 32, sy, 12, 3, argb(FAINT, a), -1);
        String yes = g.tr("screen.astralordnance.settings.on");
        String no = g.tr("screen.astralordnance.settings.off");
        // Server values are read-only here; clicks never change them.
        String[][] chips = {{"terrain", c.terrainDamage ? yes : no},
                {"power", String.format(Locale.ROOT, "\u00d7%.2f", c.power())},
                {"cooldown", String.format(Locale.ROOT, "\u00d7%.2f", c.cooldownScale)},
                {"blocks", String.valueOf(c.blocksPerTick)}, {"bedrock", c.breakBedrock ? yes : no}};
        float cx = x0 + 30;
        float chipH = Math.max(30, g.line(14) + 6);
        float cy = sy + 24;
        for (String[] chip : chips) {
            String name = g.tr("screen.astralordnance.settings.server." + chip[0]);
            float w = g.width(name, 14) + g.width(chip[1], 14) + 44;
            // The first chip on a line never wraps, so an overwide chip still draws instead of
            // looping to a new line.
            if (cx + w > x1 - 30 && cx > x0 + 30) {
                cx = x0 + 30;
                cy += chipH + 8;
            }
            frame(g, cx, cy, cx + w, cy + chipH, 15, 1.5f, argb(LINE, a), argb(0x0D1324, a));
            text(g, name, cx + 16, cy + chipH / 2 - 7, 14, argb(FAINT, a), -1);
            text(g, chip[1], cx + w - 16, cy + chipH / 2 - 7, 14, argb(BRIGHT, a), 1);
            cx += w + 10;
        }
        float nh = g.line(14);
        float nstep = pitch(g, 14, 18);
        float ny = cy + chipH + 10;
        // Same fit rule as the help lines, measured to the panel's bottom edge.
        int most = Math.max(0, Math.min(2, (int) ((y1 - 6 - ny - nh) / nstep) + 1));
        List<String> note = wrapAtMost(g, g.tr("screen.astralordnance.settings.server.note"), 14, x1 - x0 - 64, most);
        for (int k = 0; k < note.size(); k++)
            textAt(g, note.get(k), x0 + 32, ny + k * nstep, 14, argb(FAINT, a), -1);
    }

    /** Width of the on/off switch: wide enough for either word beside the knob. */
    private static float switchW(Canvas g) {
        float word = Math.max(g.width(g.tr("screen.astralordnance.settings.on"), 15),
                g.width(g.tr("screen.astralordnance.settings.off"), 15));
        // The wider word plus a 40-unit knob and 16 units of padding, never under 104.
        return Math.max(SWITCH_W, word + 40 + 16);
    }

    private void toggle(Canvas g, float x, float cy, boolean on, boolean dim, int accent, float a) {
        float h = 40;
        float w = switchW(g);
        int fill = on ? dim ? mix(LINE, accent, 0.45f) : accent : 0x1A2238;
        round(g, x - 2, cy - h / 2 - 2, x + w + 2, cy + h / 2 + 2, h / 2 + 2, argb(on ? fill : LINE, a), 8);
        round(g, x, cy - h / 2, x + w, cy + h / 2, h / 2, argb(fill, a), 8);
        // The knob sits at the right end when on and the left end when off.
        float kx = on ? x + w - h / 2 : x + h / 2;
        circle(g, kx, cy, h / 2 - 5, argb(on ? 0xF4F6FF : DIM, a));
        String word = g.tr(on ? "screen.astralordnance.settings.on" : "screen.astralordnance.settings.off");
        // The word is centred in the space beside the knob.
        text(g, word, on ? x + (w - h) / 2 + 2 : x + h + (w - h) / 2 - 2, cy - 8, 15,
                argb(on ? 0x0A0E1A : DIM, a), 0);
    }

    private void tile(Canvas g, int index, float a) {
        int type = shown.get(index);
        // Hover is kept per weapon, so a highlight follows the weapon through filter changes.
        float h = hover[type];
        boolean picked = type == current;
        int color = color(type);
        // Slot counts from the scroll target, matching slot() and the number labels.
        int slot = index - scrollTo * COLS;
        // Tiles rise into place one after another when the menu opens.
        float rise = Math.max(0, 1 - (openTime - 1.5f - (slot / COLS + slot % COLS) * 0.45f) / 6);
        float x0 = tileX(index);
        float y0 = tileY(index) + 16 * rise * rise - 5 * h;
        float x1 = x0 + TILE_W;
        float y1 = y0 + TILE_H;
        // Before its start, rise exceeds 1, which makes the tile fully transparent.
        a *= 1 - Math.min(1, rise);
        if (a < 0.02f) return;
        // The current weapon keeps a 75% edge even without hover.
        float edge = Math.max(h, picked ? 0.75f : 0);
        if (h > 0.02f) round(g, x0 - 5, y0 - 5, x1 + 5, y1 + 5, 15, argb(color, 0.16f * h * a));
        if (edge > 0.02f) round(g, x0 - 2, y0 - 2, x1 + 2, y1 + 2, 12, argb(color, edge * a));
        round(g, x0, y0, x1, y1, 10, argb(mix(PANEL, PANEL_HOT, h), a));
        rect(g, x0 + 12, y1 - 5, x1 - 12, y1 - 3, argb(color, (0.3f + 0.7f * edge) * a));
        String name = name(g, type);
        int ink = argb(mix(0xC4CDE4, BRIGHT, edge), a);
        float room = 124;
        float w = g.width(name, 16);
        float fit = w > room ? 16 * room / w : 16;
        // One-line layout when the shrunk name fits within the same 2% slack as fitted.
        if (g.width(name, fit) <= room * 1.02f) {
            if (a > 0.5f) icon(g, type, x0 + 43, y0 + 14, 56);
            fitted(g, name, x0 + 71, y0 + 80, 16, room, ink, 0);
            float nameFoot = y0 + 80 + (16 + g.line(fit)) / 2;
            float lnum = g.line(11);
            float numTop = Math.max(y0 + 102 + (11 - lnum) / 2, nameFoot);
            // The catalogue number shows only when its font line is about 14.3 or less and fits
            // above the bottom edge.
            if (lnum <= 14.299999f && numTop + lnum <= y1 - 4)
                textAt(g, number(type), x0 + 71, numTop, 11, argb(FAINT, a), 0);
        } else {
            // Names too long for one line wrap, hyphenated, under a smaller icon.
            float step = pitch(g, 16, 0);
            room = 134;
            String broken = hyphenate(g, name, 16, room);
            List<String> lines = wrap(g, broken, 16, room);
            // A third line is used only if 38 units would still remain above it for the icon.
            int n = lines.size() > 2 && y1 - 6 - 3 * step + 1 - y0 >= 38 ? 3 : 2;
            lines = wrapAtMost(g, broken, 16, room, n);
            float top = y1 - 6 - n * step + 1;
            // The icon shrinks to fit above the text, between 28 and 56.
            float icon = Math.max(28, Math.min(56, top - y0 - 10));
            if (a > 0.5f)
                icon(g, type, x0 + (TILE_W - icon) / 2, y0 + Math.max(5, Math.min(14, top - y0 - icon - 4)), icon);
            // Fewer lines than planned are centred in the reserved block.
            if (lines.size() < n) top += step * (n - lines.size()) / 2;
            for (int k = 0; k < lines.size(); k++)
                textAt(g, cut(g, lines.get(k), 16, room), x0 + 71, top + k * step, 16, ink, 0);
        }
        rect(g, x1 - 16, y0 + 10, x1 - 10, y0 + 16, argb(categoryColor(type), 0.8f * a));
        // Number labels only on the first ten tiles of the page, matching slot().
        if (slot >= 0 && slot < 10)
            text(g, String.valueOf((slot + 1) % 10), x0 + 10, y0 + 8, 12, argb(h > 0.5f ? DIM : FAINT, a), -1);
        if (picked) {
            // The marker moves up when a tall font's name would reach the lower corner.
            float my = g.line(16) > 18 ? y0 + 34 : y1 - 20;
            circle(g, x1 - 16, my, 8, argb(color, a));
            circle(g, x1 - 16, my, 5.5f, argb(PANEL, a));
            circle(g, x1 - 16, my, 3, argb(color, a));
        }
    }

    private void scrollbar(Canvas g, float a) {
        float x = left + GRID_LEFT + GRID_W + 20;
        float y0 = TOP;
        float y1 = TOP + GRID_H;
        int rows = rows();
        String family = g.tr("category.astralordnance." + CATEGORIES[filter]);
        // 1-based. An empty list reads "0 – 0 / 0".
        int first = Math.min(shown.size(), scrollTo * COLS + 1);
        int last = Math.min(shown.size(), (scrollTo + ROWS) * COLS);
        text(g, family, left + GRID_LEFT, y1 + 20, 15, argb(DIM, a), -1);
        text(g, first + " \u2013 " + last + " / " + shown.size(), left + GRID_LEFT + GRID_W, y1 + 20, 15,
                argb(FAINT, a), 1);
        if (rows <= ROWS) return;
        round(g, x, y0, x + 5, y1, 2.5f, argb(LINE, a), 2);
        // Thumb length follows the visible share: 10 rows give 696 × 5 / 10 = 348.
        float size = (y1 - y0) * ROWS / rows;
        // Follows the animated scroll, so the thumb glides with the tiles.
        float at = y0 + (y1 - y0 - size) * scroll / Math.max(1, rows - ROWS);
        round(g, x, at, x + 5, at + size, 2.5f, argb(DIM, a), 2);
    }

    /** Half of a tilted elliptical orbit, back or front, with its moon when on that half. */
    private void orbit(Canvas g, float cx, float cy, float rx, float ry, float tilt, boolean front, float turn, int rgb,
            float a) {
        double ct = Math.cos(tilt);
        double st = Math.sin(tilt);
        int steps = 30;
        for (int i = 0; i < steps; i++) {
            // The front half runs from 0 to π, the lower half on screen. Callers draw it after the
            // planet disc so it passes in front.
            double ang = (front ? 0 : Math.PI) + Math.PI * (i + 0.5) / steps;
            double ex = Math.cos(ang) * rx;
            double ey = Math.sin(ang) * ry;
            float x = cx + (float) (ex * ct - ey * st);
            float y = cy + (float) (ex * st + ey * ct);
            rect(g, x - 1.5f, y - 1.5f, x + 1.5f, y + 1.5f, argb(rgb, a * (front ? 0.75f : 0.35f)));
        }
        double ang = turn % (2 * Math.PI);
        // The moon draws in only the call for the half it is on. turn is never negative here.
        if ((ang < Math.PI) == front) {
            double ex = Math.cos(ang) * rx;
            double ey = Math.sin(ang) * ry;
            float x = cx + (float) (ex * ct - ey * st);
            float y = cy + (float) (ex * st + ey * ct);
            circle(g, x, y, front ? 7 : 5, argb(rgb, a));
            rect(g, x - 3, y - 4, x, y - 2, argb(0xFFFFFF, 0.6f * a));
        }
    }

    private void detail(Canvas g, int index, float a) {
        WeaponType type = builtIn(index);
        CustomWeapons.Def def = custom(index);
        float x0 = left + DETAIL_LEFT + (1 - a) * 24;
        float y0 = TOP;
        float x1 = x0 + DETAIL_W;
        // Customs take the three-row height, since their step list uses the three-row pitch.
        float y1 = TOP + GRID_H + (type != null ? tuneH(type) : TUNE_H);
        float mid = x0 + DETAIL_W / 2;
        int c = color(index);
        frame(g, x0, y0, x1, y1, 16, 1.5f, argb(LINE, a), argb(PANEL, a));
        float ey = y0 + 124;
        float t = openTime * 0.035f;
        // Back halves before the disc and front halves after, so the orbits wrap around it.
        orbit(g, mid, ey, 170, 46, -0.24f, false, t, c, a);
        orbit(g, mid, ey, 128, 30, 0.2f, false, t * 1.7f + 2, BRIGHT, a);
        round(g, mid - 90, ey - 90, mid + 90, ey + 90, 26, argb(c, 0.12f * a), 8);
        round(g, mid - 78, ey - 78, mid + 78, ey + 78, 18, argb(c, 0.9f * a), 8);
        round(g, mid - 75, ey - 75, mid + 75, ey + 75, 15, argb(0x0A0E1A, a), 8);
        if (a > 0.5f) icon(g, index, mid - 56, ey - 56, 112);
        orbit(g, mid, ey, 170, 46, -0.24f, true, t, c, a);
        orbit(g, mid, ey, 128, 30, 0.2f, true, t * 1.7f + 2, BRIGHT, a);
        String family = g.tr("category.astralordnance." + category(index) + ".one");
        float tagW = g.width(number(index) + "  \u00b7  " + family, 14);
        rect(g, mid - tagW / 2 - 16, y0 + 238, mid - tagW / 2 - 8, y0 + 246, argb(categoryColor(index), a));
        text(g, number(index) + "  \u00b7  " + family, mid + 4, y0 + 234, 14, argb(DIM, a), 0);
        fitted(g, name(g, index), mid, y0 + 260, 38, 440, argb(BRIGHT, a), 0);
        rect(g, mid - 30, y0 + 314, mid + 30, y0 + 316, argb(c, a));
        float sy = y0 + 500;
        float lh = g.line(17);
        float step = pitch(g, 17, 25);
        float dtop = y0 + 334 + (17 - lh) / 2;
        // At least one line of description always shows, at most six.
        int most = Math.max(1, Math.min(6, (int) ((sy - 20 - dtop - lh) / step) + 1));
        List<String> lines = wrapAtMost(g, description(g, index), 17, 424, most);
        for (int i = 0; i < lines.size(); i++)
            textAt(g, lines.get(i), mid, dtop + i * step, 17, argb(0xAEB8D2, a), 0);
        rect(g, x0 + 30, sy - 16, x1 - 30, sy - 15, argb(LINE, a));
        String[] labels = {"windup", "cooldown", "range"};
        // Ticks at 20 per second: 30 ticks show "1.5 s", and 50 ticks show "2.5 s".
        int windup = def != null ? def.windupTicks() : type.impactTick;
        int cooldown = def != null ? def.cooldownTicks : type.cooldownTicks;
        int range = def != null ? def.lead().range : type.range;
        String[] values = {String.format(Locale.ROOT, "%.1f s", windup / 20f), String.format(Locale.ROOT, "%.1f s", cooldown / 20f),
                range > 0 ? String.valueOf(range) : "\u2013"};
        // Bars fill completely at a 200-tick windup, a 3000-tick cooldown and a range of 200.
        float[] share = {windup / 200f, cooldown / 3000f, range / 200f};
        float labelEnd = 0;
        float valueW = 0;
        for (int i = 0; i < 3; i++) {
            labelEnd = Math.max(labelEnd,
                    spaced(g, g.tr("screen.astralordnance." + labels[i]), 0, 0, 12, 2, 0, -1));
            valueW = Math.max(valueW, g.width(values[i], 17));
        }
        // Bars start after the longest label, never before 150 units in.
        float barX0 = Math.max(x0 + 150, x0 + 30 + labelEnd + 14);
        float barX1 = Math.min(x1 - 108, x1 - 30 - valueW - 14);
        for (int i = 0; i < 3; i++) {
            float y = sy + i * 36;
            spaced(g, g.tr("screen.astralordnance." + labels[i]), x0 + 30, y + 3, 12, 2, argb(FAINT, a), -1);
            float bx0 = barX0;
            float bx1 = barX1;
            round(g, bx0, y + 6, bx1, y + 12, 3, argb(0x1A2238, a), 2);
            // At least 6 units long so a tiny value still shows. The bar grows in with the intro.
            round(g, bx0, y + 6, bx0 + Math.max(6, (bx1 - bx0) * Math.min(1, share[i]) * a), y + 12, 3,
                    argb(c, a), 2);
            text(g, values[i], x1 - 30, y, 17, argb(BRIGHT, a), 1);
        }
        fuel(g, index, x0, x1, sy + 102, a);
        if (def != null) steps(g, def, x0, x1, a);
        else tune(g, type, x0, x1, a);
        boolean picked = index == current;
        float pw = Math.max(190,
                g.width(g.tr(picked ? "screen.astralordnance.selected" : "screen.astralordnance.pick"), 16) + 56);
        round(g, mid - pw / 2, y1 - 62, mid + pw / 2, y1 - 26, 18, argb(picked ? c : mix(LINE, c, 0.5f), a), 9);
        if (!picked)
            round(g, mid - pw / 2 + 1.5f, y1 - 60.5f, mid + pw / 2 - 1.5f, y1 - 27.5f, 16.5f, argb(PANEL, a), 9);
        middle(g, g.tr(picked ? "screen.astralordnance.selected" : "screen.astralordnance.pick"), mid, y1 - 44, 16,
                argb(picked ? 0x0A0E1A : DIM, a), 0);
    }

    /** Pip colour per fuel tier, lowest first. */
    private static final int[] TIER_COLOR = {0x8FE89A, 0x66E0FF, 0xB45CFF, 0xFFB03C, 0xFF5A4A};
    /** Ink of a fuel cost the player cannot pay. */
    private static final int SHORT = 0xFF5A4A;

    /** The fuel row: tier pips and the items a launch costs. */
    private void fuel(Canvas g, int index, float x0, float x1, float y, float a) {
        CustomWeapons.Def def = custom(index);
        WeaponType type = builtIn(index);
        int tier = def != null ? def.fuelTier : Fuel.tier(type);
        // The tier is 1-based and must be 1 to 5, the size of TIER_COLOR.
        int tc = TIER_COLOR[tier - 1];
        spaced(g, g.tr("screen.astralordnance.fuel"), x0 + 30, y + 6, 12, 2, argb(FAINT, a), -1);
        for (int i = 0; i < Fuel.TIER_COUNT; i++) {
            // Pips are right-aligned on a 13-unit pitch.
            float px = x1 - 30 - (Fuel.TIER_COUNT - i) * 13 + 4;
            round(g, px, y + 8, px + 9, y + 17, 2, argb(i < tier ? tc : 0x1F2942, a), 2);
        }
        float bx = x0 + 150;
        float room = x1 - 30 - Fuel.TIER_COUNT * 13 - 14 - bx;
        // A canvas that does not charge fuel always shows the weapon as free.
        List<Fuel.Cost> bill = !g.paysFuel() ? new ArrayList<>() : def != null ? Fuel.cost(def) : Fuel.cost(type);
        if (bill.isEmpty()) {
            text(g, g.tr("screen.astralordnance.fuel.free"), bx, y + 4, 16, argb(DIM, a), -1);
            return;
        }
        if (g.items()) {
            float x = bx;
            for (Fuel.Cost c : bill) {
                // With the default have(), the player is never short.
                boolean lacking = g.have(c.item) < c.count;
                if (a > 0.5f) g.item(c.item, x, y, 22);
                if (lacking) rect(g, x, y + 24, x + 22, y + 26, argb(SHORT, a));
                String n = String.valueOf(c.count);
                text(g, n, x + 25, y + 4, 16, argb(lacking ? SHORT : BRIGHT, a), -1);
                x += 25 + g.width(n, 16) + 14;
            }
            return;
        }
        // Without item icons the costs are written out, on two smaller lines if they do not fit one.
        int n = bill.size();
        String[] parts = new String[n];
        float[] w = new float[n];
        float gap = 12;
        float total = -gap;
        for (int i = 0; i < n; i++) {
            parts[i] = bill.get(i).count + " " + g.tr("item.minecraft." + bill.get(i).item);
            w[i] = g.width(parts[i], 15);
            total += w[i] + gap;
        }
        int split = n;
        float size = 15;
        if (total > room && n > 1) {
            // The first line takes the extra cost: five costs split 3 and 2.
            split = (n + 1) / 2;
            float l1 = -gap;
            float l2 = -gap;
            for (int i = 0; i < n; i++) {
                if (i < split) l1 += w[i] + gap;
                else l2 += w[i] + gap;
            }
            // Two lines draw at 13 at most, smaller if the longer line still overflows: 250
            // against a room of 200 gives 12.
            size = Math.min(13, 15 * room / Math.max(l1, l2));
        } else if (total > room) {
            size = 15 * room / total;
        }
        float x = bx;
        float ly = split < n ? y - 2 : y + 4;
        for (int i = 0; i < n; i++) {
            if (i == split) {
                x = bx;
                ly += size + 3;
            }
            Fuel.Cost c = bill.get(i);
            text(g, parts[i], x, ly, size, argb(g.have(c.item) < c.count ? SHORT : BRIGHT, a), -1);
            // The gap scales with the text size.
            x += g.width(parts[i], size) + gap * size / 15;
        }
    }

    /** The tuner of a built-in weapon: one row per kind, with step buttons for the host. */
    private void tune(Canvas g, WeaponType type, float x0, float x1, float a) {
        rect(g, x0 + 30, 873, x1 - 30, 874, argb(LINE, a));
        boolean host = HOST.getAsBoolean();
        // Buttons show only when the panel shows the weapon clicks would edit. Hovering another
        // tile shows its values without them.
        boolean mine = host && type == tuned();
        int c = type.color;
        int[] k = kinds(type);
        float labels = 0;
        for (int kind : k)
            labels = Math.max(labels,
                    spaced(g, g.tr("screen.astralordnance.tune." + TUNES[kind]), 0, 0, 12, 2, 0, -1));
        // Long labels push the tracks right. The value is kept for the slider hit tests.
        tuneX = Math.max(SLIDE_X0, 30 + labels + 12);
        for (int row = 0; row < k.length; row++) {
            int kind = k[row];
            if (kind == AREA) {
                area(g, type, row, x0, x1, a, mine);
            } else {
                float y = tuneY(type, row);
                spaced(g, g.tr("screen.astralordnance.tune." + TUNES[kind]), x0 + 30, y + 7, 12, 2,
                        argb(FAINT, a), -1);
                if (host) {
                    double[] steps = steps(kind);
                    int n = allowed(kind);
                    int at = tuneIndex(type, kind);
                    // The step holding 1.0, where the pips start.
                    int plain = Tuning.index(steps, 1.0);
                    double v = steps[at];
                    boolean hot = kind == SIZE && v > 3;
                    boolean wipe = kind == DAMAGE && v >= Tuning.KILL;
                    // Red at 10000 or more. Damage from 100 blends toward orange and is fully
                    // orange at 3000: 1000 gives log 10 / log 30 ≈ 0.68.
                    int ink = wipe ? SHORT
                            : hot ? 0xFFA03C
                            : kind == DAMAGE && v >= 100
                            ? mix(c, 0xFFA03C, (float) Math.min(1, Math.log10(v / 100) / Math.log10(30)))
                            : at == plain ? BRIGHT : c;
                    if (kind == DAMAGE) {
                        slider(g, x0, x1, y, at, n, ink, a, mine);
                    } else {
                        // Pips from the default step to the current one.
                        for (int i = 0; i < n; i++) {
                            // The pip pitch is at most 14, narrowing so the pips end by 306 units
                            // in.
                            float px = x0 + tuneX + i * Math.min(14, (306 - tuneX) / n);
                            // Pips light between the default step and the current one, on either
                            // side.
                            boolean on = at >= plain ? i >= plain && i <= at : i >= at && i <= plain;
                            round(g, px, y + 9, px + 9, y + 18, 2, argb(on ? ink : 0x1F2942, a), 2);
                        }
                    }
                    String word = wipe ? g.tr("screen.astralordnance.tune.wipe") : Tuning.label(v);
                    fitted(g, word, x1 - 108, y + 4, 17, 92, argb(ink, a), 0);
                    if (mine) {
                        for (int side = 0; side < 2; side++) {
                            boolean can = side == 0 ? at > 0 : at < n - 1;
                            float bx = side == 0 ? x1 - 186 : x1 - 56;
                            float h = can ? tuneHover[row * 2 + side] : 0;
                            frame(g, bx, y, bx + TUNE_BTN, y + TUNE_BTN, 7, 1.5f,
                                    argb(mix(LINE, c, can ? 0.35f + 0.65f * h : 0), a),
                                    argb(mix(PANEL, PANEL_HOT, h), a));
                            int sign = argb(can ? mix(DIM, BRIGHT, h) : 0x39425E, a);
                            rect(g, bx + 8, y + 12, bx + TUNE_BTN - 8, y + 14, sign);
                            if (side == 1) rect(g, bx + 12, y + 8, bx + 14, y + TUNE_BTN - 8, sign);
                        }
                    }
                }
            }
        }
        // Other players see the kind labels and this note, not the values.
        if (!host)
            text(g, g.tr("screen.astralordnance.tune.server"), x1 - 30, tuneY(type, 1) + 5, 15, argb(FAINT, a), 1);
    }

    /** The damage track: one mark per step, unreachable steps greyed, and a square knob. */
    private void slider(Canvas g, float x0, float x1, float y, int at, int n, int ink, float a, boolean mine) {
        float t0 = x0 + tuneX;
        float t1 = x1 - SLIDE_END;
        float mid = y + 13;
        int stops = Tuning.DAMAGES.length;
        // All marks are evenly spaced, including those beyond the allowed steps.
        float step = (t1 - t0) / (stops - 1);
        float kx = t0 + at * step;
        rect(g, t0, mid - 2, t1, mid + 2, argb(0x1F2942, a));
        rect(g, t0, mid - 2, kx, mid + 2, argb(ink, a));
        for (int i = 0; i < stops; i++) {
            float px = t0 + i * step;
            double v = Tuning.DAMAGES[i];
            // Taller marks at 1, 10, 100 and 1000.
            boolean major = v == 1 || v == 10 || v == 100 || v == 1000;
            boolean top = v >= Tuning.KILL;
            int col = i >= n ? 0x2A2030 : top ? SHORT : i <= at ? ink : 0x39425E;
            float hh = top ? 7 : major ? 6 : 4;
            float w = top ? 2 : 1;
            rect(g, px - w, mid - hh, px + w, mid + hh, argb(col, a * (top && i > at ? 0.6f : 1)));
        }
        float h = mine ? slideHover : 0;
        float half = 6 + 1.5f * h;
        frame(g, kx - half, mid - half, kx + half, mid + half, 2, 1.5f,
                argb(mix(ink, BRIGHT, 0.35f + 0.65f * h), a), argb(mix(PANEL, ink, 0.55f), a));
    }

    /** The steps of a custom weapon in place of the tuner; more than three show two and a count. */
    private void steps(Canvas g, CustomWeapons.Def def, float x0, float x1, float a) {
        rect(g, x0 + 30, 873, x1 - 30, 874, argb(LINE, a));
        int n = def.steps.size();
        // With more than three steps, two are listed and a third line counts the rest: five steps
        // show two and "3 more".
        int rows = n > 3 ? 2 : n;
        for (int row = 0; row < rows; row++) {
            CustomWeapons.Step st = def.steps.get(row);
            float y = tuneY(null, row);
            spaced(g, g.tr("screen.astralordnance.step", row + 1), x0 + 30, y + 7, 12, 2, argb(FAINT, a), -1);
            if (a > 0.5f) g.icon(st.weapon.id, x0 + 128, y, 26);
            String when = String.format(Locale.ROOT, "+%.1f s", st.delay / 20f);
            // Size is rounded to two decimals before labelling.
            if (st.size != 1) when = when + "  " + Tuning.label(Math.round(st.size * 100.0) / 100.0);
            float ww = g.width(when, 15);
            text(g, when, x1 - 30, y + 5, 15, argb(DIM, a), 1);
            fitted(g, g.tr("weapon.astralordnance." + st.weapon.id), x0 + 162, y + 4, 17,
                    x1 - 30 - ww - 14 - (x0 + 162), argb(BRIGHT, a), -1);
        }
        if (n > 3)
            text(g, g.tr("screen.astralordnance.steps.more", n - 2), x0 + 30, tuneY(null, 2) + 5, 15, argb(DIM, a), -1);
    }

    /** The area row: local or world-wide, with its buttons for the host. */
    private void area(Canvas g, WeaponType type, int row, float x0, float x1, float a, boolean mine) {
        float y = tuneY(type, row);
        int c = type.color;
        boolean world = AstralConfig.INSTANCE.judgmentWorldWide;
        spaced(g, g.tr("screen.astralordnance.tune.area"), x0 + 30, y + 7, 12, 2, argb(FAINT, a), -1);
        int ink = world ? 0xFFA03C : BRIGHT;
        for (int i = 0; i < 2; i++) {
            float px = x0 + tuneX + i * 14;
            boolean on = i == 0 || world;
            round(g, px, y + 9, px + 9, y + 18, 2, argb(on ? ink : 0x1F2942, a), 2);
        }
        String word = g.tr(world ? "screen.astralordnance.tune.area.world" : "screen.astralordnance.tune.area.local");
        String other = g.tr(world ? "screen.astralordnance.tune.area.local" : "screen.astralordnance.tune.area.world");
        // 93.84 is 92 × 1.02, the point where fitted would start shrinking a 92-wide value. Both
        // words are measured so the layout does not jump when toggling.
        areaWide = Math.max(g.width(word, 17), g.width(other, 17)) > 93.84f;
        if (areaWide) {
            // Centred between the pips' end and x1 − 98, where the minus button moves in.
            fitted(g, word, (x0 + tuneX + 38 + x1 - 98) / 2, y + 4, 17, x1 - 98 - (x0 + tuneX + 38),
                    argb(ink, a), 0);
        } else {
            fitted(g, word, x1 - 108, y + 4, 17, 92, argb(ink, a), 0);
        }
        if (!mine) return;
        for (int side = 0; side < 2; side++) {
            // Minus is enabled only when world-wide, plus only when local.
            boolean can = side == 0 ? world : !world;
            float bx = side == 0 ? areaWide ? x1 - 90 : x1 - 186 : x1 - 56;
            float h = can ? tuneHover[row * 2 + side] : 0;
            frame(g, bx, y, bx + TUNE_BTN, y + TUNE_BTN, 7, 1.5f, argb(mix(LINE, c, can ? 0.35f + 0.65f * h : 0), a),
                    argb(mix(PANEL, PANEL_HOT, h), a));
            int sign = argb(can ? mix(DIM, BRIGHT, h) : 0x39425E, a);
            rect(g, bx + 8, y + 12, bx + TUNE_BTN - 8, y + 14, sign);
            if (side == 1) rect(g, bx + 12, y + 8, bx + 14, y + TUNE_BTN - 8, sign);
        }
    }
}
