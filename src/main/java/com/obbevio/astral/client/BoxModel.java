package com.obbevio.astral.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A model built entirely from cubes: a tree of bones, each a pivot point with a rotation, holding cubes
 * with either a box UV origin or per-face UV rectangles, read from JSON. {@link Pose} adds an extra
 * rotation per bone at draw time.
 */
public final class BoxModel {

    /** One box. Coordinates are model pixels; box UVs are laid out per face when the cube is drawn. */
    public static final class Cube {
        final net.minecraft.world.phys.Vec3 lo, hi, rot, origin;
        final int u, v;
        final double inflate;
        final boolean mirror;
        /** Per-face UV rectangles (u, v, width, height in pixels) for north, south, east, west, up, down,
         *  or null for the box UV layout. */
        final double[][] faces;
        Cube(net.minecraft.world.phys.Vec3 lo, net.minecraft.world.phys.Vec3 hi, int u, int v, double inflate,
             net.minecraft.world.phys.Vec3 rot, net.minecraft.world.phys.Vec3 origin, boolean mirror, double[][] faces) {
            this.lo = lo; this.hi = hi; this.u = u; this.v = v; this.inflate = inflate;
            this.rot = rot; this.origin = origin; this.mirror = mirror; this.faces = faces;
        }
    }

    /** One rotating part: a pivot, its rest rotation, its cubes and its child bones. */
    public static final class Bone {
        public final String name;
        public final net.minecraft.world.phys.Vec3 origin, rot;
        final java.util.List<Cube> cubes = new java.util.ArrayList<>();
        final java.util.List<Bone> children = new java.util.ArrayList<>();
        Bone(String name, net.minecraft.world.phys.Vec3 origin, net.minecraft.world.phys.Vec3 rot) {
            this.name = name; this.origin = origin; this.rot = rot;
        }
    }

    /** The inputs bones can read: an extra rotation in degrees, or null for the rest pose. */
    public interface Pose {
        net.minecraft.world.phys.Vec3 rot(String bone);
        Pose REST = bone -> null;
    }

    public final String texture;
    public final int texW, texH;
    public final java.util.List<Bone> roots = new java.util.ArrayList<>();
    private final java.util.Map<String, Bone> bones = new java.util.HashMap<>();
    private final java.util.Map<String, String> anchorBone = new java.util.HashMap<>();
    private final java.util.Map<String, net.minecraft.world.phys.Vec3> anchorPoint = new java.util.HashMap<>();
    private boolean zyx; // true: R = Rz*Ry*Rx; otherwise R = Rx*Ry*Rz.

    private BoxModel(String texture, int texW, int texH) {
        this.texture = texture; this.texW = texW; this.texH = texH;
    }

    /** A placeholder model without bones. */
    static BoxModel empty() { return new BoxModel("astralordnance:textures/model/missing.png", 16, 16); }

    /** A bone by name, or null. */
    public Bone bone(String name) { return bones.get(name); }

    /** Parse one model's JSON; malformed input throws. */
    public static BoxModel read(java.io.Reader in) {
        // texture, texture_size and groups are required; euler and anchors are optional.
        JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
        JsonArray size = root.getAsJsonArray("texture_size");
        BoxModel m = new BoxModel(root.get("texture").getAsString(), size.get(0).getAsInt(), size.get(1).getAsInt());
        // A missing euler key, or any value other than "zyx", keeps the default order.
        m.zyx = root.has("euler") && root.get("euler").getAsString().equals("zyx");
        for (JsonElement g : root.getAsJsonArray("groups")) m.roots.add(m.readBone(g.getAsJsonObject()));
        if (root.has("anchors")) for (java.util.Map.Entry<String, JsonElement> e : root.getAsJsonObject("anchors").entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            m.anchorBone.put(e.getKey(), a.get("bone").getAsString());
            m.anchorPoint.put(e.getKey(), vec(a.getAsJsonArray("point")));
        }
        return m;
    }

    /**
     * Registers the bone by name before reading its cubes, then recurses into its children.
     */
    private Bone readBone(JsonObject o) {
        Bone b = new Bone(o.get("name").getAsString(), vec(o.getAsJsonArray("origin")), vec(o.getAsJsonArray("rotation")));
        // A repeated bone name replaces the earlier entry here, while both bones stay in the tree.
        bones.put(b.name, b);
        for (JsonElement e : o.getAsJsonArray("cubes")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray uv = c.getAsJsonArray("uv");
            double[][] faces = null;
            if (c.has("faces")) {
                JsonArray fs = c.getAsJsonArray("faces");
                faces = new double[6][4];
                // faces must hold six rectangles of four numbers each, in the order north, south,
                // east, west, up, down.
                for (int i = 0; i < 6; i++) for (int j = 0; j < 4; j++) faces[i][j] = fs.get(i).getAsJsonArray().get(j).getAsDouble();
            }
            // from, to, uv, inflate, rotation, origin and mirror are all required; a missing key
            // throws.
            b.cubes.add(new Cube(vec(c.getAsJsonArray("from")), vec(c.getAsJsonArray("to")),
                    uv.get(0).getAsInt(), uv.get(1).getAsInt(),
                    c.get("inflate").getAsDouble(), vec(c.getAsJsonArray("rotation")),
                    vec(c.getAsJsonArray("origin")), c.get("mirror").getAsBoolean(), faces));
        }
        for (JsonElement e : o.getAsJsonArray("children")) b.children.add(readBone(e.getAsJsonObject()));
        return b;
    }

    private static net.minecraft.world.phys.Vec3 vec(JsonArray a) {
        return new net.minecraft.world.phys.Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /** A rigid transform: a 3x3 rotation followed by a translation. */
    static final class Xf {
        final double[] r; // row-major 3x3
        final net.minecraft.world.phys.Vec3 t;
        Xf(double[] r, net.minecraft.world.phys.Vec3 t) { this.r = r; this.t = t; }
        static final Xf IDENTITY = new Xf(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, net.minecraft.world.phys.Vec3.ZERO);

        /** Apply to a DIRECTION (normals: rotation only). */
        net.minecraft.world.phys.Vec3 dir(net.minecraft.world.phys.Vec3 p) {
            return new net.minecraft.world.phys.Vec3(
                    r[0]*p.x + r[1]*p.y + r[2]*p.z,
                    r[3]*p.x + r[4]*p.y + r[5]*p.z,
                    r[6]*p.x + r[7]*p.y + r[8]*p.z);
        }
        /** Apply to a POINT. */
        net.minecraft.world.phys.Vec3 point(net.minecraft.world.phys.Vec3 p) { return dir(p).add(t); }

        /** This transform applied after {@code inner}: this(inner(p)). */
        Xf then(Xf inner) {
            double[] a = r, b = inner.r;
            double[] m = new double[9];
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
                m[i*3+j] = a[i*3]*b[j] + a[i*3+1]*b[3+j] + a[i*3+2]*b[6+j];
            // The translation is this rotation applied to inner's translation, plus this
            // translation: R_a * t_b + t_a.
            return new Xf(m, point(inner.t));
        }

        /** A rotation about a pivot (degrees, R = Rx * Ry * Rz). */
        static Xf pivotRotation(net.minecraft.world.phys.Vec3 pivot, net.minecraft.world.phys.Vec3 deg) {
            return pivotRotation(pivot, deg, false);
        }
        static Xf pivotRotation(net.minecraft.world.phys.Vec3 pivot, net.minecraft.world.phys.Vec3 deg, boolean zyx) {
            // A zero rotation leaves every point in place whatever the pivot, so the shared
            // identity serves.
            if (deg.x == 0 && deg.y == 0 && deg.z == 0) return IDENTITY;
            double[] m = zyx ? rotZyx(deg) : rot(deg);
            Xf r = new Xf(m, net.minecraft.world.phys.Vec3.ZERO);
            // t = pivot - R * pivot keeps the pivot fixed. E.g. rot (0, 0, 90) maps (x, y, z) to
            // (-y, x, z); pivot (8, 0, 0) gives t = (8, -8, 0), so (16, 0, 0) lands at (8, 8, 0).
            return new Xf(m, pivot.subtract(r.dir(pivot)));
        }
        static double[] rotZyx(net.minecraft.world.phys.Vec3 deg) {
            double x = Math.toRadians(deg.x), y = Math.toRadians(deg.y), z = Math.toRadians(deg.z);
            double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y), cz = Math.cos(z), sz = Math.sin(z);
            // R = Rz * Ry * Rx, row-major.
            return new double[]{cz*cy, cz*sy*sx - sz*cx, cz*sy*cx + sz*sx,
                                sz*cy, sz*sy*sx + cz*cx, sz*sy*cx - cz*sx,
                                -sy, cy*sx, cy*cx};
        }
        static double[] rot(net.minecraft.world.phys.Vec3 deg) {
            double x = Math.toRadians(deg.x), y = Math.toRadians(deg.y), z = Math.toRadians(deg.z);
            double cx = Math.cos(x), sx = Math.sin(x), cy = Math.cos(y), sy = Math.sin(y), cz = Math.cos(z), sz = Math.sin(z);
            // R = Rx * Ry * Rz, row-major.
            return new double[]{cy*cz, -cy*sz, sy,
                                sx*sy*cz + cx*sz, -sx*sy*sz + cx*cz, -sx*cy,
                                -cx*sy*cz + sx*sz, cx*sy*sz + sx*cz, cx*cy};
        }
    }

    /** Where a model instance sits in the world: an origin, an orthonormal right/up/forward frame and a
     *  scale, with one model pixel being 1/16 of the scale. */
    public static final class Placement {
        final net.minecraft.world.phys.Vec3 origin, right, up, fwd;
        /** World units per model pixel. */
        final double k;
        public Placement(net.minecraft.world.phys.Vec3 origin, net.minecraft.world.phys.Vec3 fwd,
                         net.minecraft.world.phys.Vec3 up, double scale) {
            this.origin = origin;
            this.fwd = fwd.normalize();
            net.minecraft.world.phys.Vec3 r = this.fwd.cross(up);
            // When fwd is parallel to up, the cross product is near zero (squared length under
            // 1e-8), so right comes from Draw.basis instead.
            this.right = r.lengthSqr() < 1.0E-8 ? Draw.basis(this.fwd)[0] : r.normalize();
            // Recomputed from right and fwd so the frame stays orthonormal even when the given up
            // is not perpendicular to fwd.
            this.up = right.cross(this.fwd).normalize();
            // E.g. scale 1 gives k = 1/16, so a 16-pixel cube spans one world unit.
            this.k = scale / 16.0;
        }
        private Placement(net.minecraft.world.phys.Vec3 o, net.minecraft.world.phys.Vec3 right,
                          net.minecraft.world.phys.Vec3 up, net.minecraft.world.phys.Vec3 fwd, double k) {
            this.origin = o; this.right = right; this.up = up; this.fwd = fwd; this.k = k;
        }
        /** The same placement with right flipped, mirroring the model left/right. */
        public Placement mirrored() {
            // Flipping right reverses handedness, so each quad's vertex order turns the other way
            // round in world space.
            return new Placement(origin, right.scale(-1), up, fwd, k);
        }
        /** Model-space point (pixels) to world: model +X runs along -right, +Y along up, +Z along -fwd. */
        public net.minecraft.world.phys.Vec3 point(net.minecraft.world.phys.Vec3 p) {
            return origin.add(right.scale(-p.x * k))
                    .add(up.scale(p.y * k))
                    .add(fwd.scale(-p.z * k));
        }
        /** A model-space direction to world space (rotation only). */
        public net.minecraft.world.phys.Vec3 dir(net.minecraft.world.phys.Vec3 n) {
            return right.scale(-n.x).add(up.scale(n.y)).add(fwd.scale(-n.z));
        }

        /** A world-space direction to model space (rotation only): the inverse of {@link #dir}. */
        public net.minecraft.world.phys.Vec3 toModel(net.minecraft.world.phys.Vec3 worldDir) {
            return new net.minecraft.world.phys.Vec3(
                    -worldDir.dot(right), worldDir.dot(up), -worldDir.dot(fwd));
        }
    }

    /** A bone rotation in degrees (x pitch, z roll, no yaw) that turns the bone's -Y onto the given
     *  model-space direction. */
    public static net.minecraft.world.phys.Vec3 aimDown(net.minecraft.world.phys.Vec3 dirModel) {
        // The angles fit Xf.rot's order (Rx * Ry * Rz), not the zyx order.
        net.minecraft.world.phys.Vec3 d = dirModel.normalize();
        // Clamped because rounding can push a normalized component just past ±1, where asin gives
        // NaN.
        double roll = Math.asin(Math.max(-1, Math.min(1, d.x)));
        // With no yaw, -Y turns into (sin roll, -cos pitch cos roll, -sin pitch cos roll), which
        // these two lines invert. Straight down (0, -1, 0) gives (0, 0, 0).
        double pitch = Math.atan2(-d.z, -d.y);
        return new net.minecraft.world.phys.Vec3(Math.toDegrees(pitch), 0, Math.toDegrees(roll));
    }

    /** A model-space direction expressed in the frame of a bone rotated by {@code rotDeg}: the inverse
     *  (transpose) of {@link Xf#rot}. */
    public static net.minecraft.world.phys.Vec3 intoBone(net.minecraft.world.phys.Vec3 rotDeg,
            net.minecraft.world.phys.Vec3 dirModel) {
        // This always uses the Rx * Ry * Rz order, whatever the model's euler setting. Reading the
        // matrix by columns applies its transpose.
        double[] r = Xf.rot(rotDeg);
        return new net.minecraft.world.phys.Vec3(
                r[0]*dirModel.x + r[3]*dirModel.y + r[6]*dirModel.z,
                r[1]*dirModel.x + r[4]*dirModel.y + r[7]*dirModel.z,
                r[2]*dirModel.x + r[5]*dirModel.y + r[8]*dirModel.z);
    }

    /** Bind the model's texture and draw the whole tree. Use {@link #begin}/{@link #draw}/{@link #end} instead
     *  to share one bind across several draws. */
    public void render(Draw d, Placement at, net.minecraft.world.phys.Vec3 light, Pose pose) {
        // A model without bones binds nothing; begin and end skip in the same case, so their calls
        // stay paired.
        if (roots.isEmpty()) return;
        beginTex(d);
        for (Bone b : roots) renderBone(d, b, Xf.IDENTITY, at, light, pose);
        d.endTex();
    }

    /** Bind this model's texture for following {@link #draw}/{@link #drawPart} calls, closed by {@link #end}.
     *  Does nothing for a model without bones, like {@link #render}. */
    public void begin(Draw d) {
        if (roots.isEmpty()) return;
        beginTex(d);
    }

    /** Emit one whole tree's cubes ({@link #render}'s body) WITHOUT binding a texture: pair with a single
     * {@link #begin} before the first call and {@link #end} after the last. */
    public void draw(Draw d, Placement at, net.minecraft.world.phys.Vec3 light, Pose pose) {
        for (Bone b : roots) renderBone(d, b, Xf.IDENTITY, at, light, pose);
    }

    /** Emit one bone and its children without binding a texture, starting from the bone's own transform
     *  (its ancestors' rotations are not applied); nothing when the model has no such bone. */
    public void drawPart(Draw d, String bone, Placement at, net.minecraft.world.phys.Vec3 light, Pose pose) {
        Bone b = bones.get(bone);
        if (b != null)
            renderBone(d, b, Xf.IDENTITY, at, light, pose);
    }

    /** Close the bind {@link #begin} opened; does nothing for a model without bones. */
    public void end(Draw d) { if (!roots.isEmpty()) d.endTex(); }

    /** One bone and everything under it with its own bind and end, starting from the bone's own transform.
     *  Use {@link #drawPart} instead inside a whole-model bind. */
    public void renderPart(Draw d, String bone, Placement at, net.minecraft.world.phys.Vec3 light, Pose pose) {
        Bone b = bones.get(bone);
        if (b == null) return;
        beginTex(d);
        renderBone(d, b, Xf.IDENTITY, at, light, pose);
        d.endTex();
    }

    /** Bind this model's texture on its own namespace: vanilla art through minecraft:, the rest through our id. */
    private void beginTex(Draw d) {
        // The texture is split at the first colon, and without one the whole string is the path.
        // Only the minecraft namespace is kept; any other goes through AstralOrdnance.id.
        int i = texture.indexOf(':');
        String path = i < 0 ? texture : texture.substring(i + 1);
        d.beginTex(texture.startsWith("minecraft:") ? com.obbevio.astral.AstralOrdnance.vanilla(path)
                : com.obbevio.astral.AstralOrdnance.id(path));
    }

    private void renderBone(Draw d, Bone b, Xf parent, Placement at, net.minecraft.world.phys.Vec3 light, Pose pose) {
        net.minecraft.world.phys.Vec3 extra = pose.rot(b.name);
        // The pose's extra degrees are added per axis to the rest angles, not applied as a second
        // rotation.
        net.minecraft.world.phys.Vec3 rot = extra == null ? b.rot : b.rot.add(extra);
        // Bone origins are absolute model coordinates. The parent transform runs after this bone's
        // own rotation, so a child turns about its pivot and then moves with every ancestor.
        Xf xf = parent.then(Xf.pivotRotation(b.origin, rot, zyx));
        for (Cube c : b.cubes) cube(d, c, xf, at, light);
        for (Bone ch : b.children) renderBone(d, ch, xf, at, light, pose);
    }

    /** Where in the world a bone's pivot sits with this pose applied; the placement origin for an unknown bone. */
    public net.minecraft.world.phys.Vec3 pivot(String bone, Placement at, Pose pose) {
        Bone b = bones.get(bone);
        return b == null ? at.origin : point(bone, b.origin, at, pose);
    }

    /** Where a named anchor sits in the world with this pose applied; the placement origin for an unknown anchor. */
    public net.minecraft.world.phys.Vec3 anchor(String name, Placement at, Pose pose) {
        String bone = anchorBone.get(name);
        // anchorPoint is filled together with anchorBone, so a known anchor always has a point.
        return bone == null ? at.origin : point(bone, anchorPoint.get(name), at, pose);
    }

    /** A named anchor's point in model space, or zero for an unknown anchor. */
    public net.minecraft.world.phys.Vec3 anchorAt(String name) {
        net.minecraft.world.phys.Vec3 p = anchorPoint.get(name);
        return p == null ? net.minecraft.world.phys.Vec3.ZERO : p;
    }

    /** Where a point on a bone lands in the world with this pose applied, through the whole chain of parent
     *  bones; an unknown bone leaves the point untransformed. */
    public net.minecraft.world.phys.Vec3 point(String bone, net.minecraft.world.phys.Vec3 modelPoint,
            Placement at, Pose pose) {
        // Roots are searched in order and each tree depth-first; the first bone with the name
        // wins.
        for (Bone r : roots) {
            Xf xf = chain(r, Xf.IDENTITY, bone, pose);
            if (xf != null) return at.point(xf.point(modelPoint));
        }
        return at.point(modelPoint);
    }

    /** The transform accumulated from {@code b} down to the named bone, each bone's rotation being its rest
     *  rotation plus the Pose's extra, or null when the named bone is not under {@code b}. */
    private Xf chain(Bone b, Xf parent, String want, Pose pose) {
        net.minecraft.world.phys.Vec3 extra = pose.rot(b.name);
        Xf xf = parent.then(Xf.pivotRotation(b.origin,
                extra == null ? b.rot : b.rot.add(extra), zyx));
        // The result includes the wanted bone's own rotation, so a point on it moves with that
        // bone.
        if (b.name.equals(want)) return xf;
        for (Bone ch : b.children) {
            Xf found = chain(ch, xf, want, pose);
            if (found != null) return found;
        }
        return null;
    }

    /** One cube as six textured quads, from its per-face UV rectangles or from the box UV layout at (u, v). */
    private void cube(Draw d, Cube c, Xf bone, Placement at, net.minecraft.world.phys.Vec3 light) {
        // The cube's own rotation about its origin runs first, then the bone's.
        Xf xf = bone.then(Xf.pivotRotation(c.origin, c.rot, zyx));
        // Inflate grows the box by the same amount on every side; the box UV sizes below still use
        // the uninflated extent.
        net.minecraft.world.phys.Vec3 lo = c.lo.subtract(c.inflate, c.inflate, c.inflate);
        net.minecraft.world.phys.Vec3 hi = c.hi.add(c.inflate, c.inflate, c.inflate);
        net.minecraft.world.phys.Vec3[] p = new net.minecraft.world.phys.Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Corner index bits: bit 0 picks x, bit 1 y, bit 2 z (0 lo, 1 hi). So p[0] is the lo
            // corner, p[7] the hi corner, and p[3] is (hi.x, hi.y, lo.z).
            net.minecraft.world.phys.Vec3 local = new net.minecraft.world.phys.Vec3(
                    (i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
            p[i] = at.point(xf.point(local));
        }
        if (c.faces != null) {
            double[][] f = c.faces; // per-face UV: north south east west up down
            // Corners are passed in top-left, top-right, bottom-right, bottom-left order, matching
            // the rectangle's corners; north is the -Z side.
            face(d, p[2], p[3], p[1], p[0], f[0], xf, at, new net.minecraft.world.phys.Vec3(0, 0, -1), light);
            face(d, p[7], p[6], p[4], p[5], f[1], xf, at, new net.minecraft.world.phys.Vec3(0, 0, 1), light);
            face(d, p[3], p[7], p[5], p[1], f[2], xf, at, new net.minecraft.world.phys.Vec3(1, 0, 0), light);
            face(d, p[6], p[2], p[0], p[4], f[3], xf, at, new net.minecraft.world.phys.Vec3(-1, 0, 0), light);
            face(d, p[6], p[7], p[3], p[2], f[4], xf, at, new net.minecraft.world.phys.Vec3(0, 1, 0), light);
            face(d, p[0], p[1], p[5], p[4], f[5], xf, at, new net.minecraft.world.phys.Vec3(0, -1, 0), light);
        } else {
            // Box UV layout from (u, v): the top row holds up then down, the row below it west, north, east
            // and south, each rectangle sized by the cube's width, height and depth.
            int w = (int) Math.ceil(c.hi.x - c.lo.x);
            int h = (int) Math.ceil(c.hi.y - c.lo.y);
            int dp = (int) Math.ceil(c.hi.z - c.lo.z);
            int u = c.u, v = c.v;
            // A mirrored cube swaps the west and east rectangles and flips every face's image left/right.
            boolean m = c.mirror;
            face(d, p[2], p[3], p[1], p[0], u + dp, v + dp, w, h, m, xf, at, new net.minecraft.world.phys.Vec3(0, 0, -1), light); // north
            face(d, p[7], p[6], p[4], p[5], u + dp + w + dp, v + dp, w, h, m, xf, at, new net.minecraft.world.phys.Vec3(0, 0, 1), light); // south
            face(d, p[6], p[2], p[0], p[4], m ? u + dp + w : u, v + dp, dp, h, m, xf, at, new net.minecraft.world.phys.Vec3(-1, 0, 0), light); // west
            face(d, p[3], p[7], p[5], p[1], m ? u : u + dp + w, v + dp, dp, h, m, xf, at, new net.minecraft.world.phys.Vec3(1, 0, 0), light); // east
            face(d, p[3], p[2], p[6], p[7], u + dp, v, w, dp, m, xf, at, new net.minecraft.world.phys.Vec3(0, 1, 0), light); // up
            face(d, p[0], p[1], p[5], p[4], u + dp + w, v, w, dp, m, xf, at, new net.minecraft.world.phys.Vec3(0, -1, 0), light); // down
        }
    }

    /** Emit one face from its rectangle (u, v, width, height) in pixels, for the per-face layout: a face with
     *  zero width or height is skipped. */
    private void face(Draw d, net.minecraft.world.phys.Vec3 tl, net.minecraft.world.phys.Vec3 tr,
            net.minecraft.world.phys.Vec3 br, net.minecraft.world.phys.Vec3 bl, double[] uv, Xf xf,
            Placement at, net.minecraft.world.phys.Vec3 normal, net.minecraft.world.phys.Vec3 light) {
        // Only an exactly zero size is skipped; a negative width or height runs the UVs backwards
        // and flips the image.
        if (uv[2] == 0 || uv[3] == 0) return;
        net.minecraft.world.phys.Vec3 n = at.dir(xf.dir(normal)).normalize();
        d.texQuad(tl, tr, br, bl, (float) (uv[0]/texW), (float) (uv[1]/texH),
                (float) ((uv[0]+uv[2])/texW), (float) ((uv[1]+uv[3])/texH), n, light);
    }

    /** Emit one face of the box layout: u, v are the rectangle's top-left and w, h its size in pixels, the
     *  image flipped left/right when {@code mirror} is set; an empty rectangle is skipped. */
    private void face(Draw d, net.minecraft.world.phys.Vec3 tl, net.minecraft.world.phys.Vec3 tr,
            net.minecraft.world.phys.Vec3 br, net.minecraft.world.phys.Vec3 bl,
            int u, int v, int w, int h, boolean mirror, Xf xf, Placement at, net.minecraft.world.phys.Vec3 normal,
            net.minecraft.world.phys.Vec3 light) {
        // A flat cube, e.g. depth 0, keeps only its north and south faces.
        if (w <= 0 || h <= 0) return;
        // The same transform moves the face's normal, so a rotated part's faces light from where they now point.
        net.minecraft.world.phys.Vec3 n = at.dir(xf.dir(normal)).normalize();
        // UVs become fractions of the texture size, e.g. u 8 on a 64-wide texture is 0.125.
        float u0 = (float) u/texW, u1 = (float) (u+w)/texW;
        d.texQuad(tl, tr, br, bl, mirror ? u1 : u0, (float) v/texH, mirror ? u0 : u1, (float) (v+h)/texH, n, light);
    }
}
