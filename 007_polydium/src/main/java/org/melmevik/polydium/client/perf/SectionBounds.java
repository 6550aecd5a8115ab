package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.HashCommon;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Tracks a section's mesh bounds, a hash of its opaque geometry and the bounds of animated cutout geometry while it
 * is meshed. Bounds are packed five bits per coordinate, offset by {@link #ORIGIN}.
 */
public final class SectionBounds {
    private static final int ORIGIN = 8;
    private static final int MAX_BITS = 31;
    private static final int BITS = 5;
    // The section's own 16-block box
    public static final int FULL =
        pack(0, 0, 0, 16, 16, 16);
    // The widest representable box, reported when tracking is off
    private static final int UNTRACKED =
        pack(-8, -8, -8, 24, 24, 24);

    private SectionBounds() { }

    /** Multiplier for the shape hash. */
    private static final long MIX = 0x9E3779B97F4A7C15L;

    public static final class Tracked {
        /** minX, minY, minZ, maxX, maxY, maxZ over all geometry. */
        private final float[] extent = new float[6];
        /** The same, over opaque quads textured with animated cutout sprites. */
        private final float[] animated = new float[6];
        /** The last opaque quad's vertices, null after a translucent one. */
        private ChunkVertexEncoder.Vertex[] lastOpaque;
        /** Sum of the mixed hashes of the opaque quads; folded into the high word in {@link #take}. */
        private long shape;
        private boolean animatedAhead;
        private boolean decided;
        private boolean active;

        private Tracked() {
            reset();
        }

        /// Whether bounds are tracked for this meshing; off while an Iris shader pack is in use.
        public boolean active() {
            if (!decided) {
                decided = true;
                active = !IrisShaders.packInUse();
            }
            return active;
        }

        private void includeAnimated(ChunkVertexEncoder.Vertex[] vertices) {
            for (ChunkVertexEncoder.Vertex vertex : vertices) {
                animated[0] = Math.min(animated[0], vertex.x);
                animated[1] = Math.min(animated[1], vertex.y);
                animated[2] = Math.min(animated[2], vertex.z);
                animated[3] = Math.max(animated[3], vertex.x);
                animated[4] = Math.max(animated[4], vertex.y);
                animated[5] = Math.max(animated[5], vertex.z);
            }
        }

        private void reset() {
            shape = 0;
            lastOpaque = null;
            animatedAhead = false;
            decided = false;
            for (int axis = 0; axis < 3; axis++) {
                extent[axis] = Float.POSITIVE_INFINITY;
                extent[axis + 3] = Float.NEGATIVE_INFINITY;
                animated[axis] = Float.POSITIVE_INFINITY;
                animated[axis + 3] = Float.NEGATIVE_INFINITY;
            }
        }
    }

    public interface Holder {
        long polydium$getBounds();

        int polydium$getAnimatedBounds();
    }

    public interface PassHolder {
        void polydium$setPass(int pass, boolean translucent);
    }

    public static Tracked tracked() {
        return TRACKED.get();
    }

    /** Grows the tracked extent by a quad's vertices and, for opaque quads, mixes them into the shape hash. */
    public static void include(Tracked tracked, ChunkVertexEncoder.Vertex[] vertices, int materialBits, int pass, boolean translucent) {
        float[] extent = tracked.extent;
        float minX = extent[0], minY = extent[1], minZ = extent[2];
        float maxX = extent[3], maxY = extent[4], maxZ = extent[5];
        long hash = pass;
        for (ChunkVertexEncoder.Vertex vertex : vertices) {
            float x = vertex.x;
            float y = vertex.y;
            float z = vertex.z;
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
            if (!translucent)
                hash = (hash ^ ((long) Float.floatToRawIntBits(x) << 32
                    | Integer.toUnsignedLong(Float.floatToRawIntBits(y)))) * MIX;
            if (!translucent)
                hash = (hash ^ ((long) Float.floatToRawIntBits(z) << 32
                    | Integer.toUnsignedLong(Float.floatToRawIntBits(vertex.u)))) * MIX;
            if (!translucent)
                hash = (hash ^ ((long) Float.floatToRawIntBits(vertex.v) << 32
                    | Integer.toUnsignedLong(vertex.color & 0xFF000000 | materialBits))) * MIX;
        }
        extent[0] = minX; extent[1] = minY; extent[2] = minZ;
        extent[3] = maxX; extent[4] = maxY; extent[5] = maxZ;
        if (!translucent) tracked.shape += HashCommon.murmurHash3(hash);
        if (tracked.animatedAhead) {
            tracked.animatedAhead = false;
            if (!translucent) tracked.includeAnimated(vertices);
        }
        tracked.lastOpaque = translucent ? null : vertices;
    }

    /// An animated cutout sprite pushed for the last opaque quad adds that quad to the animated bounds.
    public static void spritePushed(TextureAtlasSprite sprite, Material material) {
        if (!isAnimatedCutout(sprite, material))
            return;
        Tracked tracked = TRACKED.get();
        if (tracked.lastOpaque != null)
            tracked.includeAnimated(tracked.lastOpaque);
    }

    /// An animated cutout sprite pushed ahead of its quad marks the next opaque quad for the animated bounds.
    public static void spriteAhead(TextureAtlasSprite sprite, Material material) {
        if (isAnimatedCutout(sprite, material))
            TRACKED.get().animatedAhead = true;
    }

    private static final ThreadLocal<Tracked> TRACKED = ThreadLocal.withInitial(Tracked::new);

    /// A discarded quad must not leave the next quad marked as animated.
    public static void quadDiscarded() {
        TRACKED.get().animatedAhead = false;
    }

    private static boolean isAnimatedCutout(TextureAtlasSprite sprite, Material material) {
        return (material.isTranslucent() || material.alphaCutoff != AlphaCutoffParameter.ZERO) && SpriteUtil.INSTANCE.hasAnimation(sprite);
    }

    /** Packed bounds of the animated cutout geometry, 0 if there is none; call before {@link #take}, which resets
     * the tracker. */
    public static int takeAnimated() {
        Tracked tracked = TRACKED.get();
        if (tracked.decided && !tracked.active) return UNTRACKED;
        float[] animated = tracked.animated;
        return animated[0] > animated[3] ? 0
            : pack(animated[0], animated[1], animated[2], animated[3], animated[4], animated[5]);
    }

    /**
     * Packs the folded shape hash into the high word and the extent into the low bits, then resets the tracker.
     * 0 means no geometry; {@link #UNTRACKED} when tracking is off.
     */
    public static long take() {
        Tracked tracked = TRACKED.get();
        float[] extent = tracked.extent;
        long packed = tracked.decided && !tracked.active ? UNTRACKED : extent[0] > extent[3] ? 0
            : (tracked.shape ^ tracked.shape >>> 32) << 32
            | pack(extent[0], extent[1], extent[2], extent[3], extent[4], extent[5]);
        tracked.reset();
        return packed;
    }

    public static int min(int bounds, int axis) { return (bounds >>> axis * BITS & 0x1F) - ORIGIN; }

    public static int max(int bounds, int axis) { return (bounds >>> (axis + 3) * BITS & 0x1F) - ORIGIN + 1; }

    private static int pack(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return lower(minX) | lower(minY) << BITS | lower(minZ) << 2 * BITS
            | upper(maxX) << 3 * BITS | upper(maxY) << 4 * BITS | upper(maxZ) << 5 * BITS;
    }

    private static int lower(float value) { return Math.clamp((int) Math.floor(value) + ORIGIN, 0, MAX_BITS); }

    private static int upper(float value) { return Math.clamp((int) Math.ceil(value) + ORIGIN - 1, 1, MAX_BITS); }
}
