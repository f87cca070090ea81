package com.obbevio.astral.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Samples a boxed model's {@code <name>.anim} track: named clips, each bone carrying
 * {@code [time, dx, dy, dz]} keys. Handed to {@link BoxModel} as a {@link BoxModel.Pose}.
 *
 * <p>Looping clips wrap by plain {@code time % length}; other clips clamp to their length.
 */
public final class BoxAnim {
    private BoxAnim() {
    }

    private static final Map<String, BoxAnim> CACHE = new HashMap<>();

    private static final class Clip {
        double length;
        boolean loop;
        final Map<String, double[][]> bones = new HashMap<>();
    }

    private final Map<String, Clip> clips = new HashMap<>();

    /** Loads and caches a model's track; a missing file yields an empty animation (everything static). */
    public static BoxAnim get(String model) {
        return CACHE.computeIfAbsent(model, BoxAnim::load);
    }

    private static BoxAnim load(String model) {
        BoxAnim anim = new BoxAnim();
        // A null stream means no track file and yields the empty animation.
        try (InputStream in = BoxModels.source.apply(model + ".anim")) {
            if (in == null) {
                return anim;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Clip c = new Clip();
                c.length = o.get("length").getAsDouble();
                c.loop = o.get("loop").getAsBoolean();
                for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("bones").entrySet()) {
                    JsonArray keys = b.getValue().getAsJsonArray();
                    // Every key is read as exactly four numbers; a shorter key array throws and
                    // ends loading.
                    double[][] k = new double[keys.size()][4];
                    for (int i = 0; i < k.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            k[i][j] = keys.get(i).getAsJsonArray().get(j).getAsDouble();
                        }
                    }
                    c.bones.put(b.getKey(), k);
                }
                anim.clips.put(e.getKey(), c);
            }
        } catch (Exception ignored) {
        }
        return anim;
    }

    /** The named clip's length in seconds, or 0 for an unknown clip. */
    public double length(String clip) {
        Clip c = clips.get(clip);
        return c == null ? 0 : c.length;
    }

    /** One bone's offset at {@code seconds}, smoothstep-eased between keys; null if the bone has no keys. */
    public Vec3 sample(String clip, String bone, double seconds) {
        Clip c = clips.get(clip);
        if (c == null) {
            return null;
        }
        double[][] k = c.bones.get(bone);
        if (k == null || k.length == 0) {
            return null;
        }
        // A negative time on a looping clip stays negative under %, so it falls before the first
        // key and holds it. A zero-length looping clip clamps instead, avoiding NaN.
        double t = c.loop && c.length > 0 ? seconds % c.length : Math.max(0, Math.min(c.length, seconds));
        // Before the first key the first offset holds; keys are assumed sorted by time.
        if (t <= k[0][0]) {
            return new Vec3(k[0][1], k[0][2], k[0][3]);
        }
        for (int i = 1; i < k.length; i++) {
            if (t <= k[i][0]) {
                // The 1e-6 floor stops two keys at the same time from dividing by zero.
                double f = (t - k[i - 1][0]) / Math.max(1e-6, k[i][0] - k[i - 1][0]);
                // Smoothstep 3f² − 2f³: f 0.5 stays 0.5, f 0.25 becomes 0.15625, easing in and out
                // at each key.
                f = f * f * (3 - 2 * f);
                return new Vec3(
                        k[i - 1][1] + (k[i][1] - k[i - 1][1]) * f,
                        k[i - 1][2] + (k[i][2] - k[i - 1][2]) * f,
                        k[i - 1][3] + (k[i][3] - k[i - 1][3]) * f);
            }
        }
        // Past the last key its offset holds.
        double[] last = k[k.length - 1];
        return new Vec3(last[1], last[2], last[3]);
    }

    /** The whole clip as a {@link BoxModel.Pose} at a fixed instant. */
    public BoxModel.Pose pose(String clip, double seconds) {
        // The pose samples lazily, so each bone lookup reads the clip again at that fixed time.
        return bone -> sample(clip, bone, seconds);
    }

    /**
     * A cross-fade of two clip instants as one {@link BoxModel.Pose}: {@code weight} 0 is all
     * {@code a}, 1 all {@code b}. A bone missing from one clip counts as zero offset there.
     */
    public BoxModel.Pose blend(String a, double ta, String b, double tb, double weight) {
        return bone -> {
            Vec3 x = sample(a, bone, ta);
            Vec3 y = sample(b, bone, tb);
            if (x == null && y == null) {
                return null;
            }
            if (x == null) {
                x = Vec3.ZERO;
            }
            if (y == null) {
                y = Vec3.ZERO;
            }
            // Linear mix: weight 0.25 with x (0,4,0) and y (0,0,0) gives (0,3,0); weights outside
            // 0..1 extrapolate.
            return x.add(y.subtract(x).scale(weight));
        };
    }
}
