package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Decodes each quad's sort centroid straight from the buffer memory: the
 * midpoint of vertex 0 and vertex 2 (the opposite corner) positions. Falls
 * back to vanilla when the format has no position element or the buffer is
 * not a direct, native-order buffer covering every read.
 */
@Mixin(MeshData.class)
public abstract class MixinTranslucentSortCentroids {

    @WrapMethod(method = "decodeQuadCentroids")
    private static void polydium$decodeFromMemory(ByteBuffer decodedVertexData, int vertexCount, VertexFormat format, CompactVectorArray dest, int index, Operation<Void> original) {
        final VertexFormatElement position = format.getElement("Position");
        if (position == null || !polydium$decode(decodedVertexData, vertexCount, format.getVertexSize(), position.offset(), dest, index)) {
            original.call(decodedVertexData, vertexCount, format, dest, index);
        }
    }

    @Unique
    private static boolean polydium$decode(ByteBuffer data, int vertexCount, long vertexSize, long offset, CompactVectorArray dest, int index) {
        final int quadCount = vertexCount / 4;
        if (quadCount <= 0 || !data.isDirect() || data.order() != ByteOrder.nativeOrder()) {
            return false;
        }
        final long quadStride = vertexSize * 4L;
        final long dataOff = data.position() + offset;
        final long lastQuadStart = dataOff + (quadCount - 1) * quadStride;
        // the last read is the z float of the last quad's vertex 2
        if (vertexSize < 0 || dataOff < 0 || lastQuadStart + vertexSize * 2 + 3 * Float.BYTES > data.limit()) {
            return false;
        }
        final long address = MemoryUtil.memAddress0(data);
        for (int quad = 0; quad < quadCount; quad++) {
            final long vertex0 = address + dataOff + quad * quadStride;
            final long vertex2 = vertex0 + vertexSize * 2;
            final float x0 = MemoryUtil.memGetFloat(vertex0);
            final float y0 = MemoryUtil.memGetFloat(vertex0 + Float.BYTES);
            final float z0 = MemoryUtil.memGetFloat(vertex0 + 2 * Float.BYTES);
            final float x2 = MemoryUtil.memGetFloat(vertex2);
            final float y2 = MemoryUtil.memGetFloat(vertex2 + Float.BYTES);
            final float z2 = MemoryUtil.memGetFloat(vertex2 + 2 * Float.BYTES);
            dest.set(index + quad, (x0 + x2) / 2.0F, (y0 + y2) / 2.0F, (z0 + z2) / 2.0F);
        }
        return true;
    }
}
