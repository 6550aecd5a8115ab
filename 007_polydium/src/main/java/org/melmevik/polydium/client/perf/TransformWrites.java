/*
 * Packs the Transform uniform block using JOML's absolute-index get calls, then moves the position
 * past all 156 bytes in one step.
 */
package org.melmevik.polydium.client.perf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * Fast-path packer for the transform uniform block: bulk absolute writes into a direct,
 * writable, native-order buffer.
 */
public final class TransformWrites {
    /**
     * {@code mat4 ModelViewMat ++ mat4 TextureMat ++ vec4 ColorModulator ++ vec3 ModelOffset} = 64 + 64 + 16 + 12.
     */
    public static final int SIZE = 156;

    private TransformWrites() {}

    /**
     * Writes the four Transform fields at the buffer's current position, or returns false (writing
     * nothing) when the fast path does not apply.
     */
    public static boolean write(final ByteBuffer buf, final Matrix4fc modelViewMat, final Vector4fc colorModulator, final Vector3fc modelOffset, final Matrix4fc textureMat) {
        final int pos = buf.position();
        // Every condition is checked before any write, so a false result leaves buf unchanged. For
        // example, position 100 with limit 250 leaves 150 bytes, which is under 156, so the method
        // falls back.
        if (!buf.isDirect() || buf.isReadOnly() || buf.order() != ByteOrder.nativeOrder() || buf.limit() - pos < SIZE)
            return false;
        modelViewMat.get(pos, buf);
        // Memory order differs from parameter order: textureMat follows modelViewMat at offset 64.
        textureMat.get(pos + 64, buf);
        colorModulator.get(pos + 128, buf);
        modelOffset.get(pos + 144, buf);
        buf.position(pos + SIZE);
        return true;
    }
}
