package org.melmevik.polydium.client.perf;

import org.joml.Matrix4fc;

/**
 * Clips debug line segments against a near plane in view space, so a segment reaching behind
 * the camera does not project through it.
 */
public final class DebugLineClip {

    private DebugLineClip() {}

    // Near plane in view space, just in front of the camera.
    private static final float NEAR_VIEW_Z = -0.05f;
    private static final float MIN_DENOMINATOR = 1.0e-9f;

    public static float viewZ(final Matrix4fc pose, final int props, final float x, final float y, final float z) {
        if ((props & Matrix4fc.PROPERTY_IDENTITY) != 0) {
            return z;
        } else if ((props & Matrix4fc.PROPERTY_TRANSLATION) != 0) {
            return org.joml.Math.fma(pose.m32(), 1f, z);
        }
        return org.joml.Math.fma(pose.m02(), x, org.joml.Math.fma(pose.m12(), y, org.joml.Math.fma(pose.m22(), z, pose.m32() * 1f)));
    }

    /** Clips in place. Returns false when the line clips away entirely. */
    public static boolean clip(final Matrix4fc pose, final float[] line) {
        final int props = pose.properties();
        final float az = viewZ(pose, props, line[0], line[1], line[2]);
        final float bz = viewZ(pose, props, line[3], line[4], line[5]);
        final boolean aIn = az > NEAR_VIEW_Z;
        final boolean bIn = bz > NEAR_VIEW_Z;
        if (aIn && bIn) return false;
        if (aIn || bIn) {
            final float d = bz - az;
            if (Math.abs(d) < MIN_DENOMINATOR) return false;
            float t = (NEAR_VIEW_Z - az) / d;
            t = t < 0f ? 0f : Math.min(t, 1f);
            final float x = org.joml.Math.fma(line[3] - line[0], t, line[0]);
            final float y = org.joml.Math.fma(line[4] - line[1], t, line[1]);
            final float z = org.joml.Math.fma(line[5] - line[2], t, line[2]);
            final int i = aIn ? 0 : 3;
            line[i] = x; line[i + 1] = y; line[i + 2] = z;
        }
        return true;
    }

    /** Whether every coordinate is finite and not negative zero. */
    public static boolean identityExact(final float[] line) {
        for (int i = 0; i < 6; i++) {
            final int bits = Float.floatToRawIntBits(line[i]);
            if (bits == 0x80000000 || (bits & 0x7F800000) >= 0x7F800000) return false;
        }
        return true;
    }
}
