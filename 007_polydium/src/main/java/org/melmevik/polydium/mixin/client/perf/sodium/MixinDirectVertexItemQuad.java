/*
 * Redirects Sodium's quad encoder so vertex data is written straight into the destination
 * VertexBufferWriter. The stackPush wrapper reserves space and stores its address in a shared
 * local. The allocation wrapper hands that address out instead of stack memory, and the push
 * wrapper drops the copy when an address was reserved. All three read the same per-call share, so
 * they must stay targeted at the same method.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * BakedModelEncoder.writeQuadVertices allocates a 36-byte stack chunk and copies it into the writer. Reserve the
 * span in the VertexBufferWriter up front, point the stack allocation at it, and skip the copy that would read
 * it back. Writers that can't be reserved into keep the original path.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.model.BakedModelEncoder", remap = false)
public abstract class MixinDirectVertexItemQuad {
    /**
     * Runs at the encoder's stackPush, before the allocation and push it later reaches, so the
     * address is ready for both. The reservation happens whatever the toggle says. The toggle only
     * decides whether a MemoryStack is still pushed; with it off, a non-zero address is still
     * written to directly.
     */
    @WrapOperation(method = "writeQuadVertices", at = @At(target = "Lorg/lwjgl/system/MemoryStack;stackPush()Lorg/lwjgl/system/MemoryStack;", value = "INVOKE"))
    private static MemoryStack polydium$skipStack(Operation<MemoryStack> original, @Local(argsOnly = true) VertexBufferWriter writer, @Share("polydium$direct") LocalLongRef direct) {
        long pointer = DirectVertexBuffers.reserve(writer, EntityVertex.FORMAT, 36, 4);
        direct.set(pointer);
        return pointer != 0 && PolydiumToggles.skipItemQuadStack ? null : original.call();
    }

    @WrapOperation(method = "writeQuadVertices", at = @At(target = "Lorg/lwjgl/system/MemoryStack;nmalloc(I)J", value = "INVOKE"))
    private static long polydium$writeIntoTarget(org.lwjgl.system.MemoryStack stack, int size, Operation<Long> original, @Share("polydium$direct") LocalLongRef direct) {
        // A zero from reserve falls back to the stack allocation of the requested size.
        return direct.get() != 0 ? direct.get() : original.call(stack, size);
    }

    @WrapOperation(method = "writeQuadVertices", at = {@At(target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/renderpearl/api/vertex/VertexFormat;)V", value = "INVOKE"), @At(target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;sodium$push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/renderpearl/api/vertex/VertexFormat;)V", value = "INVOKE")})
    private static void polydium$skipCopy(VertexBufferWriter writer, MemoryStack stack, long source, int count, VertexFormat format, Operation<Void> original, @Share("polydium$direct") LocalLongRef direct) {
        // Data written at a reserved address already sits in the writer, so the copy is skipped;
        // only a zero address means the encoder used stack memory that still needs pushing.
        if (direct.get() == 0) original.call(writer, stack, source, count, format);
    }
}
