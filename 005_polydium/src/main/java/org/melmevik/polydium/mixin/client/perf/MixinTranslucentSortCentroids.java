/*
 * Replaces method_60820's centroid computation with direct reads from the buffer's native memory
 * when possible. polydium$decodeFromMemory checks the format, gets an array from
 * polydium$centroids and fills it with polydium$decode; if a check or the decode fails, the
 * wrapped original runs instead. POLYDIUM_CENTROIDS is static state shared by all callers and is
 * touched only on the render thread.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_9801;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.perf.SortCentroidScope;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Computes quad centroids for translucent sorting directly from native vertex memory, as the
 * midpoint of each quad's first and third vertex positions. While SortCentroidScope.discarded is
 * set on the render thread, the centroid arrays are pooled by quad count instead of allocated anew.
 * Falls back to the original method when the format or buffer doesn't allow the direct read.
 */
@Mixin(class_9801.class)
public abstract class MixinTranslucentSortCentroids {
    @Unique
    private static final Int2ObjectOpenHashMap<Vector3f[]> POLYDIUM_CENTROIDS = new Int2ObjectOpenHashMap<>();

    @WrapMethod(method = "method_60820")
    private static Vector3f[] polydium$decodeFromMemory(ByteBuffer buffer, int vertexCount, VertexFormat format, Operation<Vector3f[]> original) {
        // Position must start each vertex, because decode is passed offset 0, and the vertex size
        // must be a multiple of 4 so that every read lands on a float boundary.
        if (format.getOffset(VertexFormatElement.POSITION) == 0 && format.getVertexSize() % 4 == 0) {
            var centroids = polydium$centroids(vertexCount / 4);
            if (polydium$decode(buffer, vertexCount, format.getVertexSize(), 0L, centroids, 0)) {
                return centroids;
            }
        }

        return original.call(buffer, vertexCount, format);
    }

    @Unique
    private static Vector3f[] polydium$centroids(int count) {
        boolean pooled = SortCentroidScope.discarded && RenderSystem.isOnRenderThread();
        // A pooled array is shared by every call with the same quad count, so a result returned
        // earlier is overwritten by the next decode of that size; holders must be done with it
        // first.
        var centroids = pooled ? POLYDIUM_CENTROIDS.get(count) : null;
        if (centroids == null) {
            centroids = new Vector3f[Math.max(count, 0)];
            for (int i = 0;
                 i < count;
                 i++) {
                centroids[i] = new Vector3f();
            }

            if (pooled) {
                // Keep the pool bounded
                if (POLYDIUM_CENTROIDS.size() >= 256) {
                    POLYDIUM_CENTROIDS.clear();
                }

                POLYDIUM_CENTROIDS.put(count, centroids);
            }
        }
        return centroids;
    }

    @Unique
    private static boolean polydium$decode(ByteBuffer buffer, int vertexCount, long vertexSize, long positionOffset, Vector3f[] centroids, int firstQuad) {
        int quads = vertexCount / 4;
        if (quads <= 0 || !buffer.isDirect() || buffer.order() != ByteOrder.nativeOrder()) {
            return false;
        }

        long quadSize = vertexSize * 4L;
        // buffer.position() plus the offset, measured from the buffer's base; memAddress0 below
        // gives that base regardless of position.
        long start = buffer.position() + positionOffset;
        // Last byte read: the third vertex's z position of the last quad
        long end = start + (quads - 1) * quadSize + vertexSize * 2L + 12L;
        // Example: vertexSize 32 and 3 quads give quadSize 128 and end = start + 256 + 64 + 12 =
        // start + 332, which must not exceed limit().
        if (vertexSize < 0L || start < 0L || end > buffer.limit()) {
            return false;
        }

        long base = MemoryUtil.memAddress0(buffer) + start;
        for (int quad = 0;
             quad < quads;
             quad++) {
            long first = base + quad * quadSize;
            var third = first + vertexSize * 2L;
            float x0 = MemoryUtil.memGetFloat(first);
            float y0 = MemoryUtil.memGetFloat(first + 4L);
            float z0 = MemoryUtil.memGetFloat(first + 8L);
            float x2 = MemoryUtil.memGetFloat(third);
            float y2 = MemoryUtil.memGetFloat(third + 4L);
            float z2 = MemoryUtil.memGetFloat(third + 8L);
            // The midpoint of opposite corners 0 and 2 is the quad's centre for a parallelogram;
            // vertices 1 and 3 are never read.
            centroids[firstQuad + quad].set((x0 + x2) / 2.0F, (y0 + y2) / 2.0F, (z0 + z2) / 2.0F);
        }

        return true;
    }
}
