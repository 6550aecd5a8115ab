/*
 * Gives class_9801's method_60820 a direct path when the position element is at offset 0 and the
 * vertex size is a multiple of 4. It reads each quad's first and third vertex positions straight
 * from native memory and returns their midpoints. Result arrays come from a pool keyed by quad
 * count only when SortCentroidScope.discarded is set and the call is on the render thread. Any
 * format, buffer or bounds mismatch falls back to the vanilla decode.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_9801;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.perf.SortCentroidScope;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Decodes quad centroids straight from the vertex memory when the position
 * element sits at offset 0, falling back to vanilla otherwise.
 */
@Mixin(class_9801.class)
public abstract class MixinTranslucentSortCentroids {

	/**
	 * Keyed by quad count. Each pooled array is handed out again to the next request of the same
	 * size, so callers must be done with it by then.
	 */
	@Unique
	private static final Int2ObjectOpenHashMap<Vector3f[]> POLYDIUM_CENTROIDS = new Int2ObjectOpenHashMap<>(); // render-thread only

	@WrapMethod(method = "method_60820")
	private static Vector3f[] polydium$decodeFromMemory(ByteBuffer buffer, int vertexCount, class_293 format, Operation<Vector3f[]> original) {
		if (format.method_60835(class_296.field_52107) == 0 && format.method_1362() % 4 == 0) {
			// Quads take four vertices each; any leftover vertices beyond a multiple of 4 are
			// ignored.
			Vector3f[] centroids = polydium$centroids(vertexCount / 4);
			if (polydium$decode(buffer, vertexCount, format.method_1362(), 0, centroids, 0)) return centroids;
		}
		return original.call(buffer, vertexCount, format);
	}

	@Unique
	private static Vector3f[] polydium$centroids(int count) {
		boolean pooled = SortCentroidScope.discarded && RenderSystem.isOnRenderThread(); // pooled arrays are reused, so only when the result is discarded
		Vector3f[] centroids = pooled ? POLYDIUM_CENTROIDS.get(count) : null;
		if (centroids == null) {
			// Math.max keeps a negative count from throwing here; decode then returns false and
			// vanilla runs.
			centroids = new Vector3f[Math.max(count, 0)];
			for (int i = 0; i < count; i++) centroids[i] = new Vector3f();
			if (pooled) {
				// Clearing everything once 256 distinct sizes are pooled bounds the memory the
				// pool can hold.
				if (POLYDIUM_CENTROIDS.size() >= 256) POLYDIUM_CENTROIDS.clear();
				POLYDIUM_CENTROIDS.put(count, centroids);
			}
		}
		return centroids;
	}

	@Unique
	private static boolean polydium$decode(ByteBuffer buffer, int vertexCount, long vertexSize, long positionOffset, Vector3f[] centroids, int firstQuad) {
		int quads = vertexCount / 4;
		if (quads <= 0 || !buffer.isDirect() || buffer.order() != ByteOrder.nativeOrder()) return false; // memGet* is native-order
		long quadSize = vertexSize * 4;
		long start = buffer.position() + positionOffset;
		// end is one past the last byte read: the last quad's third vertex plus three floats. With
		// vertex size 28 and 2 quads, that is start + 112 + 56 + 12 = start + 180.
		long end = start + (quads - 1) * quadSize + vertexSize * 2 + Float.BYTES * 3;
		if (vertexSize < 0 || start < 0 || end > buffer.limit()) return false; // reads must stay inside the buffer
		// memAddress0 is the buffer's base address without its position, which is why start
		// already adds position.
		long base = MemoryUtil.memAddress0(buffer) + start;
		for (int quad = 0; quad < quads; quad++) {
			long first = base + quad * quadSize;
			long third = first + vertexSize * 2; // quad order 0 1 2 3, so the diagonal is indices {0, 2}
			float x0 = MemoryUtil.memGetFloat(first);
			float y0 = MemoryUtil.memGetFloat(first + Float.BYTES);
			float z0 = MemoryUtil.memGetFloat(first + Float.BYTES * 2);
			float x2 = MemoryUtil.memGetFloat(third);
			float y2 = MemoryUtil.memGetFloat(third + Float.BYTES);
			float z2 = MemoryUtil.memGetFloat(third + Float.BYTES * 2);
			// The midpoint of the 0–2 diagonal, which equals the quad's center when the quad is a
			// parallelogram.
			centroids[firstQuad + quad].set((x0 + x2) / 2, (y0 + y2) / 2, (z0 + z2) / 2);
		}
		return true;
	}
}
