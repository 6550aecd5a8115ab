/*
 * Builds, on each compiling thread, the bounds and an order-independent shape hash of the quads
 * emitted for one chunk section, plus separate bounds for quads with animated cutout sprites.
 * include is called per quad. The sprite hooks mark a quad before it is folded (spriteAhead) or
 * after (spritePushed), and quadDiscarded cancels a pending mark. When the section ends,
 * takeAnimated must be read before take, because take resets the shared Tracked scratch. Bounds
 * are packed into six 5-bit fields offset by 8, and min and max decode them per axis.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.HashCommon;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.parameters.AlphaCutoffParameter;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.minecraft.class_1058;

/** Per-thread scratch aggregating chunk vertex bounds while a section is compiled. */
public final class SectionBounds {
    /**
     * Offset added before packing so coordinates down to -8 fit in an unsigned field; min and max
     * subtract it again.
     */
    private static final int ORIGIN = 1 << 3;
    private static final int MAX_BITS = 31;
    /**
     * 31 / 6 = 5 bits per field, so six fields fill 30 bits, each holding 0 to 31, and a packed
     * int stays non-negative when widened to long.
     */
    private static final int BITS = MAX_BITS / 6;

    private static final long MIX = 0x9E3779B97F4A7C15L;
    /**
     * Each compiling thread gets its own Tracked, so concurrent section builds never share
     * scratch.
     */
    private static final ThreadLocal<Tracked> TRACKED = ThreadLocal.withInitial(Tracked::new);

    /** Bounds of a full 16x16x16 section. */
    public static final int FULL = pack(0, 0, 0, 16, 16, 16);
    /**
     * Widest encodable box: lower(-8) gives field 0 and upper(24) gives 31, which decode to -8 and
     * 24 on every axis; returned instead of measured bounds when tracking was decided off.
     */
    private static final int UNTRACKED = pack(-ORIGIN, -ORIGIN, -ORIGIN, 16 + ORIGIN, 16 + ORIGIN, 16 + ORIGIN);

    private SectionBounds() {
    }

    public static Tracked tracked() {
        return TRACKED.get();
    }

    /**
     * Folds a quad into the scratch bounds and shape hash, and attaches any animation overlay aheaded via {@link #spriteAhead}.
     */
    public static void include(Tracked tracked, ChunkVertexEncoder.Vertex[] vertices, int materialBits, int pass, boolean translucent) {
        // Works on locals and writes the extent back once after the loop.
        float[] e = tracked.extent;
        float min0 = e[0], min1 = e[1], min2 = e[2], max0 = e[3], max1 = e[4], max2 = e[5];
        // Seeding with the pass makes identical geometry in different passes hash differently.
        long shape = pass;

        for (ChunkVertexEncoder.Vertex quadVertex : vertices) {
            float x = quadVertex.x, y = quadVertex.y, z = quadVertex.z;

            if (x < min0) min0 = x;
            if (y < min1) min1 = y;
            if (z < min2) min2 = z;
            if (x > max0) max0 = x;
            if (y > max1) max1 = y;
            if (z > max2) max2 = z;

            // Only opaque quads feed the hash; translucent ones still widen the extent.
            if (!translucent) {
                // Each step packs two 32-bit patterns into one long, xors it in and multiplies by
                // MIX, so x, y, z, u, v, the top colour byte and materialBits of every vertex all
                // affect the per-quad value in order.
                shape = (shape ^ ((long) Float.floatToRawIntBits(x) << 32 | Integer.toUnsignedLong(Float.floatToRawIntBits(y)))) * MIX;
                shape = (shape ^ ((long) Float.floatToRawIntBits(z) << 32 | Integer.toUnsignedLong(Float.floatToRawIntBits(quadVertex.u)))) * MIX;
                shape = (shape ^ ((long) Float.floatToRawIntBits(quadVertex.v) << 32 | Integer.toUnsignedLong(quadVertex.color & ~0xFFFFFF | materialBits))) * MIX;
            }
        }

        e[0] = min0; e[1] = min1; e[2] = min2;
        e[3] = max0; e[4] = max1; e[5] = max2;
        // murmurHash3 finalises the per-quad value, and summing makes the section hash independent
        // of quad order.
        if (!translucent) tracked.shape += HashCommon.murmurHash3(shape);

        // A spriteAhead mark covers exactly this quad, so it is cleared even for translucent
        // quads, which never enter the animated bounds.
        if (tracked.animatedAhead) {
            tracked.animatedAhead = false;
            if (!translucent) tracked.includeAnimated(vertices);
        }

        // Keeps the last opaque quad for a later spritePushed; a translucent quad clears it, so
        // that call then adds nothing.
        tracked.lastOpaque = translucent ? null : vertices;
    }

    /** Hook: a sprite was applied to the last emitted quad; an animated cutout sprite adds that quad to the animated bounds. */
    public static void spritePushed(class_1058 sprite, Material material) {
        if (!isAnimatedCutout(sprite, material)) return;
        Tracked tracked = TRACKED.get();
        if (tracked.lastOpaque != null) tracked.includeAnimated(tracked.lastOpaque);
    }

    /** Hook: the next quad uses {@code sprite}; an animated cutout sprite marks that quad for the animated bounds. */
    public static void spriteAhead(class_1058 sprite, Material material) {
        if (isAnimatedCutout(sprite, material)) {
            TRACKED.get().animatedAhead = true;
        }
    }

    /** Hook: the pending quad was discarded, so a pending animated mark no longer applies. */
    public static void quadDiscarded() {
        TRACKED.get().animatedAhead = false;
    }

    private static boolean isAnimatedCutout(class_1058 sprite, Material material) {
        return (material.isTranslucent() || material.alphaCutoff != AlphaCutoffParameter.ZERO) && SpriteUtil.INSTANCE.hasAnimation(sprite);
    }

    public static int takeAnimated() {
        Tracked tracked = TRACKED.get();
        // x min above x max means reset's infinities survived and no animated quad was added,
        // giving 0. There is no reset here, so this must run before take.
        if (tracked.decided && !tracked.active) return UNTRACKED;
        float[] a = tracked.animated;
        return a[0] > a[3] ? 0 : pack(a[0], a[1], a[2], a[3], a[4], a[5]);
    }

    /** Packs the folded shape hash into the high 32 bits and the packed extent into the low bits, then resets the scratch. The hash folds only opaque geometry. */
    public static long take() {
        Tracked tracked = TRACKED.get();
        float[] e = tracked.extent;
        // Gives UNTRACKED when tracking is off and 0 when no quad was added. Otherwise the hash is
        // folded to 32 bits by xoring its halves and shifted into the high word, with pack in the
        // low word. pack fits in 30 bits, so the OR cannot spill into the hash, and upper's
        // minimum of 1 keeps real bounds non-zero.
        long packed = tracked.decided && !tracked.active ? UNTRACKED
                : e[0] > e[3] ? 0
                : (long) (tracked.shape ^ (tracked.shape >>> 32)) << 32
                | pack(e[0], e[1], e[2], e[3], e[4], e[5]);
        // Reset also clears decided, so the next section calls the Iris check again.
        tracked.reset();
        return packed;
    }

    public static int min(int packed, int axis) {
        // Axis 0 to 2 selects x, y, z; for FULL the x field is 8, giving 0.
        return (packed >>> axis * BITS & ((1 << BITS) - 1)) - ORIGIN;
    }

    public static int max(int packed, int axis) {
        // Max fields sit at slots 3 to 5, and the +1 undoes upper's -1, so field 23 decodes to 16.
        return (packed >>> (axis + 3) * BITS & ((1 << BITS) - 1)) - ORIGIN + 1;
    }

    private static int pack(float x0, float y0, float z0, float x1, float y1, float z1) {
        return lower(x0) | (lower(y0) << BITS) | (lower(z0) << 2 * BITS)
             | (upper(x1) << 3 * BITS) | (upper(y1) << 4 * BITS) | (upper(z1) << 5 * BITS);
    }

    /** floor(v) + ORIGIN clamped to [0, 31]. */
    private static int lower(float v) {
        // Example: -0.5 floors to -1, giving field 7; anything below -8 saturates to 0.
        return Math.clamp((int) Math.floor(v) + ORIGIN, 0, (1 << BITS) - 1);
    }

    /** ceil(v) + ORIGIN - 1 clamped to [1, 31]. */
    private static int upper(float v) {
        // Stores the last covered block: 16.0 and 15.2 both give 23.
        return Math.clamp((int) Math.ceil(v) + ORIGIN - 1, 1, (1 << BITS) - 1);
    }

    /**
     * extent and animated each hold min x, y, z then max x, y, z; shape sums per-quad hashes.
     */
    public static final class Tracked {
        private final float[] extent = new float[6];
        private final float[] animated = new float[6];
        private ChunkVertexEncoder.Vertex[] lastOpaque;
        private long shape;
        private boolean animatedAhead, decided, active;

        private Tracked() {
            reset();
        }

        public boolean active() {
            // Cached until reset, so the IrisShaders check runs at most once per section.
            if (!decided) {
                decided = true;
                active = !IrisShaders.packInUse();
            }
            return active;
        }

        private void includeAnimated(ChunkVertexEncoder.Vertex[] vertices) {
            for (ChunkVertexEncoder.Vertex quadVertex : vertices) {
                animated[0] = Math.min(animated[0], quadVertex.x);
                animated[1] = Math.min(animated[1], quadVertex.y);
                animated[2] = Math.min(animated[2], quadVertex.z);
                animated[3] = Math.max(animated[3], quadVertex.x);
                animated[4] = Math.max(animated[4], quadVertex.y);
                animated[5] = Math.max(animated[5], quadVertex.z);
            }
        }

        private void reset() {
            shape = 0;
            lastOpaque = null;
            animatedAhead = decided = false;
            // Positive-infinite mins and negative-infinite maxes mark an empty box, so the first
            // vertex sets both ends.
            for (int i = 0; i < 3; i++) {
                extent[i] = Float.POSITIVE_INFINITY;
                extent[i + 3] = Float.NEGATIVE_INFINITY;
                animated[i] = Float.POSITIVE_INFINITY;
                animated[i + 3] = Float.NEGATIVE_INFINITY;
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
}
