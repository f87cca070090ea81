package com.obbevio.astral.client;

import com.obbevio.astral.AstralOrdnance;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;

/**
 * The cache of {@code .amesh} models, keyed by name.
 * <p>
 * A mesh file that is missing or unreadable is logged as a warning and replaced by
 * {@link #cube}, so rendering carries on.
 */
public final class Meshes {

    /** Where a mesh's bytes come from; defaults to the resource manager. */
    public static Function<String, InputStream> source = Meshes::fromResources;

    /**
     * Failed loads are cached as the cube too, so a missing mesh is not retried until clear().
     */
    private static final Map<String, Mesh> CACHE = new HashMap<>();
    private static Mesh cube;

    private Meshes() {}

    public static Mesh get(String name) {
        Mesh m = CACHE.get(name);
        if (m == null) {
            // load never returns null; failures become the cube.
            m = load(name);
            CACHE.put(name, m);
        }
        return m;
    }

    /** Forget every cached mesh. */
    public static void clear() {
        // The cube fallback is held separately and survives this.
        CACHE.clear();
    }

    private static Mesh load(String name) {
        // A null resource is legal in try-with-resources (close is skipped), so the null check
        // inside still runs.
        try (InputStream in = source.apply(name)) {
            if (in == null) throw new IOException("not found");
            Mesh m = Mesh.read(in);
            AstralOrdnance.LOGGER.info("mesh {}: {} vertices, {} triangles, {} parts",
                    name, m.vertices(), m.triangles(), m.parts.size());
            return m;
        } catch (Exception e) {
            AstralOrdnance.LOGGER.warn("mesh {} could not be loaded ({}), drawing a cube instead",
                    name, e.toString());
            return cube();
        }
    }

    private static InputStream fromResources(String name) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                    .getResource(AstralOrdnance.id("meshes/" + name + ".amesh"));
            // An absent resource yields null, which load reports as "not found".
            return res.isPresent() ? res.get().open() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A flat-shaded unit cube centred on the origin, used as the fallback mesh. */
    public static Mesh cube() {
        // The cube is built once and shared by every mesh name that failed.
        if (cube != null) return cube;
        // 4 vertices per face rather than 8 shared corners -- flat shading needs a face normal
        float[] pos = new float[6 * 4 * 3];
        float[] nrm = new float[6 * 4 * 3];
        int[] idx = new int[6 * 6];
        int[][] axes = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int f = 0; f < 6; f++) {
            int[] n = axes[f];
            // the two in-plane axes, perpendicular to the normal
            int[] u = {n[1], n[2], n[0]};
            int[] v = {-Math.abs(n[2]), -Math.abs(n[0]), -Math.abs(n[1])};
            for (int c = 0; c < 4; c++) {
                // Corners run (-1,-1), (1,-1), (1,1), (-1,1) around the face, so triangles 0-1-2
                // and 0-2-3 cover it.
                int su = (c == 0 || c == 3) ? -1 : 1;
                int sv = c < 2 ? -1 : 1;
                // Example: face 2, corner 3 starts at (8+3)*3 = 33.
                int k = (f * 4 + c) * 3;
                for (int a = 0; a < 3; a++) {
                    // Each corner is 0.5 along the normal and ±0.5 along u and v, so all
                    // coordinates lie in -0.5..0.5.
                    pos[k + a] = 0.5f * (n[a] + su * u[a] + sv * v[a]);
                    nrm[k + a] = n[a];
                }
            }
            int b = f * 4;
            int t = f * 6;
            idx[t] = b;
            idx[t + 1] = b + 1;
            idx[t + 2] = b + 2;
            idx[t + 3] = b;
            idx[t + 4] = b + 2;
            idx[t + 5] = b + 3;
        }
        List<Mesh.Part> parts = new ArrayList<>();
        // One part spans all 36 indices, that is 12 triangles.
        parts.add(new Mesh.Part("cube", 0, 36, Vec3.ZERO));
        cube = new Mesh(pos, nrm, null, idx, parts);
        return cube;
    }
}
