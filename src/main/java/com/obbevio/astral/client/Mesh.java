/*
 * Parses a little-endian .amesh byte stream into flat float and int arrays held in final fields,
 * and the constructor also computes an axis-aligned bounding box from the positions. read loads
 * the whole stream into memory and checks the header, the sizes and every index before it builds
 * the arrays. It then reads the variable-length part table and checks each entry's bounds as it
 * goes. Malformed input ends in an IOException, not a partly built mesh. Parts are named index
 * ranges, found by linear search.
 */
package com.obbevio.astral.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * An indexed triangle mesh with per-vertex normals and optional UVs, read from an {@code .amesh}
 * file. Layout (bytes, all little-endian):
 *
 * <pre>
 *   magic      4    "AMSH"
 *   version    2    1
 *   flags      2    bit0: per-vertex UV present
 *   vertices   4
 *   indices    4    multiple of 3
 *   parts      2
 *   positions  vertices * 12    x y z
 *   normals    vertices * 12
 *   uvs        vertices *  8    present only with bit0
 *   indices    indices  *  4
 *   parts          *    ( nameLen:1, name:utf8, first:4, count:4, pivot:12 )
 * </pre>
 *
 * <p>A part is a named range of the index buffer with a pivot point.
 */
public final class Mesh {
    private static final int MAGIC = 0x48534D41; // "AMSH"

    public final float[] pos;
    public final float[] nrm;
    public final float[] uv;
    public final int[] idx;
    public final List<Part> parts;
    public final Vec3 min;
    public final Vec3 max;

    /** One named slice of the index buffer, with its pivot in model units. */
    public static final class Part {
        public final String name;
        public final int first;
        public final int count;
        public final Vec3 pivot;

        public Part(String name, int first, int count, Vec3 pivot) {
            this.name = name;
            this.first = first;
            this.count = count;
            this.pivot = pivot;
        }
    }

    /**
     * The arrays are stored as passed, not copied, while the part list is copied into an
     * unmodifiable list. The bounds start from the first vertex: positions (1,2,3) and (-1,5,0)
     * give min (-1,2,0) and max (1,5,3). An empty pos leaves both at the origin.
     */
    public Mesh(float[] pos, float[] nrm, float[] uv, int[] idx, List<Part> parts) {
        this.pos = pos;
        this.nrm = nrm;
        this.uv = uv;
        this.idx = idx;
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        double x0 = 0, y0 = 0, z0 = 0, x1 = 0, y1 = 0, z1 = 0;
        for (int i = 0; i < pos.length; i += 3) {
            // Seeding from vertex 0 keeps the origin out of the box when every vertex lies on one
            // side of it.
            if (i == 0) {
                x0 = x1 = pos[0];
                y0 = y1 = pos[1];
                z0 = z1 = pos[2];
            }
            x0 = Math.min(x0, pos[i]);
            y0 = Math.min(y0, pos[i + 1]);
            z0 = Math.min(z0, pos[i + 2]);
            x1 = Math.max(x1, pos[i]);
            y1 = Math.max(y1, pos[i + 1]);
            z1 = Math.max(z1, pos[i + 2]);
        }
        this.min = new Vec3(x0, y0, z0);
        this.max = new Vec3(x1, y1, z1);
    }

    public int vertices() {
        return pos.length / 3;
    }

    public int triangles() {
        return idx.length / 3;
    }

    /** The named part, or null. */
    public Part part(String name) {
        for (Part p : parts) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    public static Mesh read(InputStream in) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        // 18 is the fixed header: 4 magic, 2 version, 2 flags, 4 vertices, 4 indices and 2 parts.
        if (b.remaining() < 18) {
            throw new IOException("amesh: file too short (" + b.remaining() + " bytes)");
        }
        if (b.getInt() != MAGIC) {
            throw new IOException("amesh: bad magic, not an .amesh file");
        }
        int version = b.getShort() & 0xFFFF;
        if (version != 1) {
            throw new IOException("amesh: unsupported version " + version);
        }
        int flags = b.getShort() & 0xFFFF;
        int vertexCount = b.getInt();
        int indexCount = b.getInt();
        int partCount = b.getShort() & 0xFFFF;
        boolean hasUv = (flags & 1) != 0;
        if (vertexCount <= 0 || indexCount <= 0 || indexCount % 3 != 0) {
            throw new IOException("amesh: bad counts (" + vertexCount + " vertices, " + indexCount + " indices)");
        }
        // Each vertex costs 24 bytes, or 32 with UVs, and each index costs 4. The long math
        // prevents overflow: 8 UV vertices and 36 indices need 256 + 144 = 400 bytes. Passing this
        // check also keeps vertexCount * 3 within int range. The part table is checked separately.
        long body = (long) vertexCount * (hasUv ? 32 : 24) + (long) indexCount * 4;
        if (body > b.remaining()) {
            throw new IOException("amesh: truncated, " + b.remaining() + " bytes left of " + body + " needed");
        }
        float[] pos = floats(b, vertexCount * 3);
        float[] nrm = floats(b, vertexCount * 3);
        float[] uv = hasUv ? floats(b, vertexCount * 2) : null;
        int[] idx = new int[indexCount];
        // Each index is checked against vertexCount so that later lookups into pos, nrm and uv
        // stay in bounds.
        for (int i = 0; i < indexCount; i++) {
            idx[i] = b.getInt();
            if (idx[i] < 0 || idx[i] >= vertexCount) {
                throw new IOException("amesh: index " + idx[i] + " out of range at " + i);
            }
        }
        List<Part> parts = new ArrayList<>(partCount);
        for (int p = 0; p < partCount; p++) {
            if (b.remaining() < 1) {
                throw new IOException("amesh: truncated in part table");
            }
            int nameLen = b.get() & 0xFF;
            // 20 is the fixed tail of an entry: first and count at 4 bytes each, plus a 12-byte
            // pivot.
            if (b.remaining() < nameLen + 20) {
                throw new IOException("amesh: truncated in part table");
            }
            byte[] name = new byte[nameLen];
            b.get(name);
            int first = b.getInt();
            int count = b.getInt();
            Vec3 pivot = new Vec3(b.getFloat(), b.getFloat(), b.getFloat());
            // The range counts index-buffer entries, not triangles. Long addition keeps a large
            // first plus count from wrapping negative.
            if (first < 0 || count < 0 || (long) first + count > indexCount) {
                throw new IOException("amesh: part '" + new String(name, StandardCharsets.UTF_8)
                        + "' range out of bounds");
            }
            parts.add(new Part(new String(name, StandardCharsets.UTF_8), first, count, pivot));
        }
        return new Mesh(pos, nrm, uv, idx, parts);
    }

    /**
     * asFloatBuffer views the bytes from the current position in little-endian order. Reading the
     * view does not move b, so the position is advanced by hand; without this, the next read would
     * repeat the same bytes.
     */
    private static float[] floats(ByteBuffer b, int n) {
        float[] out = new float[n];
        b.asFloatBuffer().get(out);
        b.position(b.position() + n * 4);
        return out;
    }
}
