/*
 * Within class_1921.method_60895, immediate vertex and index uploads go into the shared
 * ImmediateDrawRing buffer instead of a per-draw buffer. If upload returns a negative offset, the
 * original upload is used instead. The vertex offset reaches the ring through setVertexOffset. The
 * index offset travels to the drawIndexed wrap as a first-index count through a shared local. The
 * draw wrap adds that count and then resets the vertex offset, relying on both uploads happening
 * earlier in the same call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalIntRef;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;

import net.minecraft.class_1921;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_1921.class)
public class MixinImmediateDrawRing {
    @WrapOperation(method = "method_60895",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexFormat;uploadImmediateVertexBuffer(Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;"))
    private GpuBuffer polydium$ringVertices(VertexFormat format, ByteBuffer data, Operation<GpuBuffer> original) {
        // The vertex size is passed to upload as the element size for the returned byte offset.
        int vertexSize = format.getVertexSize();
        int offset = ImmediateDrawRing.upload(data, vertexSize);
        // A negative offset means the ring did not take the data, so the original buffer is
        // returned and no vertex offset is set.
        if (offset < 0) return original.call(format, data);
        ImmediateDrawRing.setVertexOffset(offset);
        return ImmediateDrawRing.buffer();
    }

    @WrapOperation(method = "method_60895",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexFormat;uploadImmediateIndexBuffer(Ljava/nio/ByteBuffer;)Lcom/mojang/blaze3d/buffers/GpuBuffer;"))
    private GpuBuffer polydium$ringIndices(VertexFormat format, ByteBuffer data, Operation<GpuBuffer> original,
                                           @Local(argsOnly = true) class_9801 mesh, @Share("firstIndex") LocalIntRef firstIndex) {
        // Bytes per index, read from the mesh's draw parameters.
        int indexSize = mesh.method_60822().comp_753().field_27375;
        int offset = ImmediateDrawRing.upload(data, indexSize);
        if (offset < 0) return original.call(format, data);
        // Converts the byte offset to an index count: with 2-byte indices at byte offset 1024,
        // firstIndex becomes 512. On fallback the shared value stays 0.
        firstIndex.set(offset / indexSize);
        return ImmediateDrawRing.buffer();
    }

    @WrapOperation(method = "method_60895",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"))
    private void polydium$ringOffsets(RenderPass pass, int baseVertex, int firstIndex, int indexCount, int instanceCount, Operation<Void> original, @Share("firstIndex") LocalIntRef ringFirstIndex) {
        original.call(pass, baseVertex, firstIndex + ringFirstIndex.get(), indexCount, instanceCount);
        // Resetting after every draw keeps a later draw that falls back from inheriting a stale
        // vertex offset.
        ImmediateDrawRing.setVertexOffset(0);
    }
}
