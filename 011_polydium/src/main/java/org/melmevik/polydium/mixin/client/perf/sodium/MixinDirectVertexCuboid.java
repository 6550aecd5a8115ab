package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.caffeinemc.mods.sodium.client.render.immediate.model.ModelCuboid;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Writes entity cuboid vertices straight into the target buffer.
 * {@code renderCuboid} normally stages the vertices on the memory stack and
 * pushes them on; when space can be reserved in the target directly, the
 * staging allocation is replaced by that space and the push is skipped.
 *
 * If no space can be reserved, the original allocation and push are used.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer", remap = false)
public abstract class MixinDirectVertexCuboid {
    @WrapOperation(method = "renderCuboid",
                   at = @At(value = "INVOKE",
                            target = "Lorg/lwjgl/system/MemoryStack;nmalloc(II)J"))
    private static long polydium$writeIntoTarget(MemoryStack stack, int alignment, int size,
                                                 Operation<Long> original,
                                                 @Local(argsOnly = true) VertexBufferWriter writer,
                                                 @Local(argsOnly = true) ModelCuboid cuboid,
                                                 @Share("polydium$direct") LocalBooleanRef direct) {
        int visibleFaces = 0;
        for (int i = 0; i < 6; i++) {
            if (cuboid.shouldDrawFace(i)) visibleFaces++;
        }
        if (visibleFaces > 0) {
            // 36 bytes per entity vertex, 4 vertices per face
            long dst = DirectVertexBuffers.reserve(writer, EntityVertex.FORMAT, 36,
                    visibleFaces * 4);
            if (dst != 0) {
                direct.set(true);
                return dst;
            }
        }
        return original.call(stack, alignment, size);
    }

    @WrapOperation(method = "renderCuboid",
                   at = @At(value = "INVOKE",
                            target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/renderpearl/api/vertex/VertexFormat;)V"))
    private static void polydium$skipCopy(VertexBufferWriter writer, MemoryStack stack, long ptr,
                                          int vertexCount, VertexFormat format,
                                          Operation<Void> original,
                                          @Share("polydium$direct") LocalBooleanRef direct) {
        if (!direct.get()) original.call(writer, stack, ptr, vertexCount, format);
    }
}
