/*
 * Writes the Transform uniform block at the buffer's current position with JOML's absolute-index
 * writes, then moves the position past it. Model-view starts at byte 0, colour at 64, model offset
 * at 80 with one padding float after it, texture matrix at 96 and line width at 160, ending at
 * SIZE 164.
 */
package org.melmevik.polydium.client.perf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/** Writes the Transform uniform block straight into a direct native-order buffer. */
public final class TransformWrites {
    public static final Vector4f WHITE = new Vector4f(1, 1, 1, 1);
    public static final Vector3f ZERO = new Vector3f();
    public static final Matrix4f IDENTITY = new Matrix4f();
    public static final int SIZE = 164;

    private TransformWrites() {
    }

    /** Returns false without writing when the buffer does not qualify. */
    public static boolean write(ByteBuffer b, Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix, float lineWidth) {
        int i = b.position();

        // All checks run before any write, so a false return leaves the buffer's contents and
        // position unchanged.
        if (!b.isDirect() || b.isReadOnly() || b.order() != ByteOrder.nativeOrder() || b.limit() - i < SIZE) {
            return false;
        }

        // Absolute writes leave the position alone, so it is advanced once at the end.
        modelView.get(i, b);
        colorModulator.get(i + 16 * Float.BYTES, b);
        modelOffset.get(i + 20 * Float.BYTES, b);
        textureMatrix.get(i + 24 * Float.BYTES, b);
        b.putFloat(i + 40 * Float.BYTES, lineWidth);
        b.position(i + SIZE);

        return true;
    }
}
