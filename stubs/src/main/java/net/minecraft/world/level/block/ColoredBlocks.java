// Stand-in for the host's net.minecraft.world.level.block.ColoredBlocks (the dyed block families).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

/** One block per dye colour, with ids "minecraft:<colour>_<base>". */
public class ColoredBlocks {
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    private final Map<String, Block> byColor = new LinkedHashMap<>();

    ColoredBlocks(String base, float destroySpeed, int flags) {
        for (String c : COLORS) byColor.put(c, new Block(c + "_" + base, destroySpeed, flags));
    }

    /** Every block of the family, by colour name. */
    Map<String, Block> all() {
        return byColor;
    }

    public Block white() { return byColor.get("white"); }
    public Block orange() { return byColor.get("orange"); }
    public Block magenta() { return byColor.get("magenta"); }
    public Block lightBlue() { return byColor.get("light_blue"); }
    public Block lime() { return byColor.get("lime"); }
    public Block green() { return byColor.get("green"); }
    public Block red() { return byColor.get("red"); }
    public Block black() { return byColor.get("black"); }
}
