/*
 * Fills one std140 Transform uniform block in place using JOML's absolute-index get methods. The
 * buffer position moves only once, after all four members are written.
 */
package org.melmevik.polydium.client.perf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * Writer for the Transform uniform block (Matrix4f modelView, Vector4f colorModulator,
 * Vector3f modelOffset, Matrix4f textureMatrix, std140 with 16-byte alignment), using
 * absolute-index bulk writes.
 */
public final class TransformWrites {
	/**
	 * Each matrix takes 64 bytes, and the vec4 and the padded vec3 take one 16-byte slot each: 64
	 * + 16 + 16 + 64 = 160.
	 */
	public static final int SIZE = 16 * 4 + 16 + 16 + 16 * 4;

	private TransformWrites() {
	}

	/**
	 * @return false without writing when dst is not a writable, native-order direct buffer with
	 * at least SIZE bytes left; the caller then falls back to its own writer.
	 */
	public static boolean write(ByteBuffer dst, Matrix4fc modelViewMat, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
		int position = dst.position();
		// Every check runs before any write, so a rejected buffer is left completely untouched.
		if (!dst.isDirect() || dst.isReadOnly() || dst.order() != ByteOrder.nativeOrder() || dst.limit() - position < SIZE) return false;

		modelViewMat.get(position, dst);
		colorModulator.get(position + 16 * 4, dst);
		// The vec3 writes 12 bytes, and the last 4 bytes of its 16-byte slot keep whatever they
		// held.
		modelOffset.get(position + 16 * 4 + 16, dst);
		textureMatrix.get(position + 16 * 4 + 16 + 16, dst);

		dst.position(position + SIZE);
		return true;
	}
}
