/*
 * Packs a model-view matrix, colour modulator, model offset and texture matrix into one 160-byte
 * block in place, using JOML's absolute-index get calls, then advances the buffer position. On
 * false nothing is written and the position is unchanged.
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

public final class TransformWrites {
    public static final Vector4f WHITE = new Vector4f(1f, 1f, 1f, 1f);
    public static final Vector3f ZERO = new Vector3f();
    public static final Matrix4f IDENTITY = new Matrix4f();

    public static final int SIZE = 160;

    private TransformWrites() {
    }

    public static boolean write(ByteBuffer buffer, Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        // writes straight into the buffer only when it is direct, writable, native-order and large enough
        int position = buffer.position();
        if (!buffer.isDirect() || buffer.isReadOnly() || buffer.order() != ByteOrder.nativeOrder() || buffer.limit() - position < SIZE) {
            return false;
        }

        // Layout: matrix at 0 (64 bytes), vec4 at 64 (16 bytes), vec3 at 80 with 4 bytes of
        // padding, and the second matrix at 96, ending at 160, which is SIZE.
        modelView.get(position, buffer);
        colorModulator.get(position + 64, buffer);
        modelOffset.get(position + 80, buffer);
        textureMatrix.get(position + 96, buffer);
        buffer.position(position + SIZE);
        return true;
    }
}
