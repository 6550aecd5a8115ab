/*
 * rotatedCorners turns a quaternion into the four corner offsets of a particle quad and reuses the
 * last result when the same quaternion arrives again. canBatch and canWriteDirect decide once per
 * run, through scan, whether the fast paths may replace the given classes by reading the
 * MixinMerged annotations on their declared methods. All results are kept in static fields without
 * synchronization and are shared by every caller.
 */
package org.melmevik.polydium.client.perf;

import java.lang.reflect.Method;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Shared helpers for the particle fast paths: the rotated quad corners and the
 * checks whether the classes they replace carry foreign mixins.
 */
public final class ParticleQuadSupport {
    /** Quad corner offsets before rotation. */
    private static final float[] CORNER_X = {1, 1, -1, -1};
    /**
     * Corners run (1,-1), (1,1), (-1,1), (-1,-1) in the quad's plane with z = 0, and ROTATED keeps
     * that order.
     */
    private static final float[] CORNER_Y = {-1, 1, 1, -1};

    /** Rotated corners, x/y/z per corner. */
    private static final float[] ROTATED = new float[12];
    private static final Vector3f SCRATCH = new Vector3f();
    private static final Quaternionf ROTATION = new Quaternionf();

    /** Raw bits of the quaternion ROTATED was computed for. */
    private static boolean cached;
    private static int cachedX, cachedY, cachedZ, cachedW;

    private ParticleQuadSupport() {
    }

    /**
     * Rotates the four quad corners by the quaternion (x, y, z, w). The result is
     * memoised on the quaternion's raw bits; the returned array is shared and
     * overwritten by the next call with a different rotation.
     */
    public static float[] rotatedCorners(float x, float y, float z, float w) {
        // Raw bits are compared instead of float values, so 0.0 and -0.0 count as different
        // rotations and a NaN matches itself.
        int bx = Float.floatToRawIntBits(x), by = Float.floatToRawIntBits(y);
        int bz = Float.floatToRawIntBits(z), bw = Float.floatToRawIntBits(w);
        if (cached && bx == cachedX && by == cachedY && bz == cachedZ && bw == cachedW)
            return ROTATED;
        ROTATION.set(x, y, z, w);
        for (int i = 0; i < 4; i++) {
            // Example: the identity (0, 0, 0, 1) leaves corner 0 at (1, -1, 0), so ROTATED starts
            // 1, -1, 0.
            SCRATCH.set(CORNER_X[i], CORNER_Y[i], 0).rotate(ROTATION);
            ROTATED[i * 3] = SCRATCH.x;
            ROTATED[i * 3 + 1] = SCRATCH.y;
            ROTATED[i * 3 + 2] = SCRATCH.z;
        }
        // The cache key is written only after all twelve values are in place.
        cached = true;
        cachedX = bx;
        cachedY = by;
        cachedZ = bz;
        cachedW = bw;
        return ROTATED;
    }

    /** 0 unchecked, 1 allowed, -1 refused. */
    private static int batchState;

    /** Whether the render state and storage classes allow batching; checked once. */
    public static boolean canBatch(Class<?> renderState, Class<?> storage) {
        // The classes given on the first call decide for the whole run; later arguments are
        // ignored.
        if (batchState == 0)
            batchState = scan(renderState, storage) ? 1 : -1;
        return batchState > 0;
    }

    /** 0 unchecked, 1 allowed, -1 refused. */
    private static int directState;

    /** Whether the buffer builder class allows direct writes; checked once. */
    public static boolean canWriteDirect(Class<?> bufferBuilder) {
        if (directState == 0)
            directState = scan(bufferBuilder) ? 1 : -1;
        return directState > 0;
    }

    /** Package prefix of Sodium's mixins. */
    private static final String SODIUM_MIXINS = "net.caffeinemc.mods.sodium.";

    /**
     * Reads only methods declared directly on each class, not inherited ones.
     */
    private static boolean scan(Class<?>... classes) {
        // Passes only if Sodium's mixins are present and every other merged
        // mixin is one DirectVertexBuffers considers harmless.
        boolean sodium = false;
        try {
            for (Class<?> type : classes) {
                for (Method m : type.getDeclaredMethods()) {
                    MixinMerged merged = m.getAnnotation(MixinMerged.class);
                    // Methods without MixinMerged belong to the class itself and are not checked.
                    if (merged == null) continue;
                    String mixin = merged.mixin();
                    if (mixin.startsWith(SODIUM_MIXINS))
                        sodium = true;
                    else if (!DirectVertexBuffers.harmless(mixin, m)) {
                        LoggerFactory.getLogger("polydium/perf").info(
                                "Particle fast path disabled: {} is modified by {}", type.getName(), mixin);
                        return false;
                    }
                }
            }
            // Also false when no Sodium mixin was seen, e.g. for classes that have no merged
            // methods at all.
            return sodium;
        } catch (Throwable t) {
            return false;
        }
    }
}
