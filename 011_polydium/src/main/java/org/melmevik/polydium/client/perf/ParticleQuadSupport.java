/*
 * Supports particle quad rendering in two ways: a memo of the four rotated unit quad corners, and
 * one-time gates for the batching and direct-write paths. rotatedCorners recomputes into one
 * shared 12-float array only when the quaternion's bits change. Callers must therefore read the
 * array before the next call and never modify it. canBatch and canWriteDirect each scan class
 * methods for mixin merges on their first call and store the verdict.
 */
package org.melmevik.polydium.client.perf;

import java.lang.reflect.Method;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/// Fast paths for particle quads: the rotated quad corners are cached for the last rotation, and the batching and direct-write
/// paths are only enabled when the involved classes carry Sodium mixins and no other mixins that are not known to be harmless.
public final class ParticleQuadSupport {

    private static final String SODIUM_MIXINS = "net.caffeinemc.mods.sodium.";
    /**
     * The corners lie in the z = 0 plane in the order (1,-1), (1,1), (-1,1), (-1,-1).
     */
    private static final float[] CORNER_X = {1.0F, 1.0F, -1.0F, -1.0F};
    private static final float[] CORNER_Y = {-1.0F, 1.0F, 1.0F, -1.0F};
    private static final float[] ROTATED = new float[12];
    private static final Vector3f SCRATCH = new Vector3f();
    private static final Quaternionf ROTATION = new Quaternionf();
    private static boolean cached;
    private static int cachedX;
    private static int cachedY;
    private static int cachedZ;
    private static int cachedW;
    /**
     * The state values are 0 for not yet scanned, 1 for allowed and -1 for disabled.
     */
    private static int batchState;
    private static int directState;

    private ParticleQuadSupport() {
    }

    public static float[] rotatedCorners(float x, float y, float z, float w) {
        // Comparing raw bits rather than float values also treats 0.0 and -0.0 as different, and
        // lets identical NaN inputs hit the cache.
        int bx = Float.floatToRawIntBits(x);
        int by = Float.floatToRawIntBits(y);
        int bz = Float.floatToRawIntBits(z);
        int bw = Float.floatToRawIntBits(w);
        if (cached && bx == cachedX && by == cachedY && bz == cachedZ && bw == cachedW) return ROTATED;
        ROTATION.set(x, y, z, w);
        for (int corner = 0; corner < 4; corner++) {
            SCRATCH.set(CORNER_X[corner], CORNER_Y[corner], 0.0F).rotate(ROTATION);
            // Each corner takes three consecutive slots, so corner 2 is stored at indices 6, 7 and
            // 8.
            ROTATED[corner * 3] = SCRATCH.x;
            ROTATED[corner * 3 + 1] = SCRATCH.y;
            ROTATED[corner * 3 + 2] = SCRATCH.z;
        }
        cached = true;
        cachedX = bx;
        cachedY = by;
        cachedZ = bz;
        cachedW = bw;
        return ROTATED;
    }

    public static boolean canBatch(Class<?> renderState, Class<?> storage) {
        // Only the classes passed on the first call are scanned. Later calls return that verdict
        // even for different classes.
        if (batchState == 0) batchState = scan(renderState, storage) ? 1 : -1;
        return batchState > 0;
    }

    public static boolean canWriteDirect(Class<?> bufferBuilder) {
        if (directState == 0) directState = scan(bufferBuilder) ? 1 : -1;
        return directState > 0;
    }

    private static boolean scan(Class<?>... classes) {
        boolean sodium = false;
        try {
            for (Class<?> type : classes) {
                for (Method method : type.getDeclaredMethods()) {
                    MixinMerged merged = method.getAnnotation(MixinMerged.class);
                    if (merged == null) continue;
                    String mixin = merged.mixin();
                    // The scan succeeds only if at least one Sodium-merged method is found and
                    // every other mixin passes DirectVertexBuffers.harmless. A class with no
                    // merged methods therefore leaves the result false.
                    if (mixin.startsWith(SODIUM_MIXINS)) sodium = true;
                    else if (!DirectVertexBuffers.harmless(mixin, method)) {
                        LoggerFactory.getLogger("polydium/perf").info("Particle fast path disabled: {} is modified by {}", type.getName(), mixin);
                        return false;
                    }
                }
            }
            return sodium;
        } catch (Throwable t) {
            // Any reflection or annotation failure disables the path instead of propagating.
            return false;
        }
    }
}
