package com.obbevio.astral.client;

/**
 * What a block looks like as the game itself would draw it, captured from the loaded block models and colour
 * resolvers. Each face holds up to two baked sprite layers with their atlas UVs and biome tint colours; the
 * particle sprite is only a fallback for a face without quads. Captured on the client (needs the model manager
 * and block colours).
 */
public final class BlockLook {

    /** Faces per cube, in the order build() bakes them: down, up, north, south, west, east. */
    public static final int FACES = 6;
    /** Sprite layers per face (up to two); a face without quads gets a single untinted particle sprite. */
    public static final int LAYERS = 2;

    /** {@link #FACES} * {@link #LAYERS} sprite corners {u0,v0,u1,v1}, one layer slot per (face, layer). */
    public final float[] uv = new float[FACES * LAYERS * 4];
    /** One biome tint per face + layer slot (0xRRGGBB); {@code 0xFFFFFF} when untinted. */
    public final int[] tint = new int[FACES * LAYERS];
    /** How many layers each face carries (1 or 2). */
    public final int[] layers = new int[FACES];
    /** Light multiplier taken from the light level where the look was sampled. */
    public float bright = 1f;
    /** Surface role: 0 fill, 1 top, 2 log, 3 leaves. */
    public int role;

    private BlockLook() {}

    /** Face directions in the order of the look's face slots. */
    private static final net.minecraft.core.Direction[] DIRS = {
            net.minecraft.core.Direction.DOWN, net.minecraft.core.Direction.UP,
            net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH,
            net.minecraft.core.Direction.WEST, net.minecraft.core.Direction.EAST};

    /** Build a look from a baked model's quads; up to two sprites per face (the face's culled quads first, else
     *  unculled quads facing that way), falling back to the particle sprite if a face has none. */
    private static BlockLook build(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos pos, float bright) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.renderer.block.dispatch.BlockStateModel model =
                mc.getModelManager().getBlockStateModelSet().get(state);

        java.util.List<net.minecraft.client.renderer.block.dispatch.BlockStateModelPart> parts = new java.util.ArrayList<>();
        // A fixed seed makes models with random variants pick the same parts on every call, so a
        // block always gets the same look.
        model.collectParts(net.minecraft.util.RandomSource.create(42L), parts);

        BlockLook look = new BlockLook();
        look.bright = bright;
        for (int f = 0; f < FACES; f++) {
            net.minecraft.core.Direction dir = DIRS[f];
            int n = 0;
            // Pass 0 reads the quads culled against this face. Pass 1 runs only when pass 0 found
            // none, and scans the unculled quads instead.
            for (int pass = 0; pass < 2 && n == 0; pass++)
                for (int pi = 0; pi < parts.size() && n < LAYERS; pi++) {
                    java.util.List<net.minecraft.client.resources.model.geometry.BakedQuad> from =
                            parts.get(pi).getQuads(pass == 0 ? dir : null);
                    for (int i = 0; i < from.size() && n < LAYERS; i++) {
                        net.minecraft.client.resources.model.geometry.BakedQuad q = from.get(i);
                        // Unculled quads point every way, so only those facing this face's
                        // direction are kept.
                        if (pass == 1 && q.direction() != dir) continue;
                        net.minecraft.client.resources.model.geometry.BakedQuad.MaterialInfo m = q.materialInfo();
                        put(look, f, n++, m.sprite(), m.isTinted() ? color(mc, state, level, pos, m.tintIndex()) : 0xFFFFFF);
                    }
                }
            // A face never ends with zero layers: without quads it takes the particle sprite,
            // untinted.
            if (n == 0) put(look, f, n++, model.particleMaterial().sprite(), 0xFFFFFF);
            look.layers[f] = n;
        }
        return look;
    }

    private static void put(BlockLook look, int face, int layer, net.minecraft.client.renderer.texture.TextureAtlasSprite s, int tint) {
        // Slot index, e.g. face 2 (north), layer 1: k = 2 * 2 + 1 = 5, so UV floats 20 to 23 and
        // tint 5.
        int k = face * LAYERS + layer;
        look.uv[k * 4] = s.getU0();
        look.uv[k * 4 + 1] = s.getV0();
        look.uv[k * 4 + 2] = s.getU1();
        look.uv[k * 4 + 3] = s.getV1();
        // The mask drops any alpha byte so the tint stays plain 0xRRGGBB.
        look.tint[k] = tint & 0xFFFFFF;
    }

    /** Biome tint of one tintIndex layer as 0xRRGGBB; a level-less tint falls back to its plain colour. */
    private static int color(net.minecraft.client.Minecraft mc, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos pos, int index) {
        net.minecraft.client.color.block.BlockTintSource src = mc.getBlockColors().getTintSource(state, index);
        if (src == null) return 0xFFFFFF;
        int c = level != null && pos != null ? src.colorInWorld(state, level, pos) : src.color(state);
        // A tint source answering -1 counts as untinted.
        return c == -1 ? 0xFFFFFF : c;
    }

    /** Sky + block light at a position as a multiplier with a 0.3 darkness floor; 1 without a level. */
    private static float brightAt(net.minecraft.client.multiplayer.ClientLevel level, net.minecraft.core.BlockPos pos) {
        // Raw light 0 gives 0.3, 15 gives 1.0, and 7 gives 0.3 + 0.7 * 7 / 15 ≈ 0.63.
        return level == null || pos == null ? 1f
                : 0.3f + 0.7f * level.getMaxLocalRawBrightness(pos) / 15f;
    }

    /** The look of one block by id; null for air. Uses the live level's tinting when in-world. */
    public static BlockLook of(String id, double x, double y, double z) {
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getValue(net.minecraft.resources.Identifier.parse(id));
        if (block == net.minecraft.world.level.block.Blocks.AIR) return null;
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y, z);
        // The position is passed only inside a level, so tinting falls back to the plain colour
        // otherwise. Brightness is read one block above, over the block's top.
        return build(block.defaultBlockState(), level, level == null ? null : pos, brightAt(level, pos.above()));
    }

    /** Read the surface around a point at 13 columns (the centre plus two rings of six) and collect up to
     *  out.length distinct block looks with their weights; returns how many were collected. */
    public static int sample(double x, double y, double z, double radius, int depth, BlockLook[] out, int[] weight) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null) return 0;

        // States are matched with ==, one slot per distinct state instance, parallel to out.
        net.minecraft.world.level.block.state.BlockState[] seen = new net.minecraft.world.level.block.state.BlockState[out.length];
        int n = 0;
        net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
        // One brightness serves every look, taken just over the motion-blocking surface at the
        // centre column.
        float bright = brightAt(level, net.minecraft.core.BlockPos.containing(x, level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(x), (int) Math.floor(z)), z));
        int min = level.getMinY();
        for (int c = 0; c < 13; c++) {
            // The centre sits at r = 0, points 1 to 6 at 0.45 * radius, and points 7 to 12 at 0.9
            // * radius.
            double r = c == 0 ? 0 : radius * (c <= 6 ? 0.45 : 0.9);
            // 1.047 rad is about 60 degrees between points. The outer ring turns a further 0.52
            // rad (about 30 degrees), so its points fall between the inner ones.
            double a = c * 1.047 + (c > 6 ? 0.52 : 0);
            int bx = (int) Math.floor(x + Math.cos(a) * r);
            int bz = (int) Math.floor(z + Math.sin(a) * r);
            // The heightmap gives the first free y, so minus one is the topmost motion-blocking
            // block.
            int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
            if (top <= min) continue;
            // The scan starts no higher than max(8, radius) blocks above y; e.g. y = 64.5 with
            // radius 5 caps top at 72.
            top = Math.min(top, (int) Math.floor(y) + Math.max(8, (int) radius));
            int found = 0;
            boolean topSeen = false;
            for (int dy = 0; dy < depth && found < 8; dy++) {
                p.set(bx, top - dy, bz);
                if (p.getY() <= min) break;
                net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
                if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                /* Only blocks with a full collision cube count; fences, walls, panes, carpets, stairs and the
                 * like are skipped. */
                if (!s.isCollisionShapeFullBlock(level, p)) continue;
                // Leaves and logs keep their own roles wherever they are. Of the other blocks,
                // only the first in a column is top (1) and the rest are fill (0).
                int role = s.is(net.minecraft.tags.BlockTags.LEAVES) ? 3
                        : s.is(net.minecraft.tags.BlockTags.LOGS) ? 2 : topSeen ? 0 : 1;
                if (role == 1) topSeen = true;
                /* The topmost non-log, non-leaf block of a column weighs three times as much. */
                int w = role == 1 ? 3 : 1;
                found++;
                int k = 0;
                while (k < n && seen[k] != s) k++;
                if (k < n) weight[k] += w;
                else if (n < out.length) {
                    // p is mutable and moves on, so build gets its own copy.
                    seen[n] = s; out[n] = build(s, level, p.immutable(), bright);
                    // The role of a state's first sighting sticks; later sightings only add
                    // weight. Weight entries are assigned here, so the caller need not clear them.
                    out[n].role = role;
                    weight[n++] = w;
                }
            }
        }
        return n;
    }
}
