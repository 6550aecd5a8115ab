/*
 * Two wrappers in Sodium's EntityRenderer.renderCuboid share a per-call boolean through @Share.
 * The first replaces the scratch allocation from MemoryStack.nmalloc. It counts the faces the
 * cuboid draws and asks DirectVertexBuffers for room in the writer for four EntityVertex vertices
 * per face at 36 bytes each. On success it returns that pointer and sets the flag. The second
 * wraps the push to the writer, under either of its two method names, and skips it when the flag
 * is set, because the vertices already sit in the target.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;
import net.caffeinemc.mods.sodium.client.render.immediate.model.ModelCuboid;
import net.minecraft.class_293;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sodium's immediate {@code EntityRenderer.renderCuboid} emits vertices into a scratch stack buffer
 * and then pushes that copy to the target. When the target can reserve space for the drawn faces
 * ({@link DirectVertexBuffers}), the vertices are written straight into it and the push is skipped;
 * otherwise the upstream path is kept.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.immediate.model.EntityRenderer", remap = false)
public abstract class MixinDirectVertexCuboid {
    @WrapOperation(
            method = "renderCuboid",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/system/MemoryStack;nmalloc(II)J"
            )
    )
    private static long polydium$writeIntoTarget(MemoryStack stack, int alignment, int size, Operation<Long> original, @Local(argsOnly = true) VertexBufferWriter writer, @Local(argsOnly = true) ModelCuboid cuboid, @Share("polydium$direct") LocalBooleanRef direct) {
        // Counts drawn faces among the six; for example a cuboid drawing 5 faces reserves 5 * 4 =
        // 20 vertices.
        int faces = 0;
        for (int i = 0; i < 6; i++) {
            if (cuboid.shouldDrawFace(i)) {
                faces++;
            }
        }
        // With no drawn faces no reservation is tried and the original allocation runs, leaving
        // the flag false.
        if (faces > 0) {
            // The count passed is in vertices, four per face, and 36 is the per-vertex byte size
            // given with the format.
            long pointer = DirectVertexBuffers.reserve(writer, EntityVertex.FORMAT, 36, faces * 4);
            // A zero pointer means the writer could not reserve the space, so the scratch stack
            // buffer is used and the push still runs.
            if (pointer != 0L) {
                direct.set(true);
                return pointer;
            }
        }
        // The fallback passes the original alignment and size, so the stack allocation matches
        // what renderCuboid asked for.
        return original.call(stack, alignment, size);
    }

    /**
     * Both push targets are listed so whichever of the two methods the call site uses is matched;
     * with the flag false the push runs unchanged.
     */
    @WrapOperation(
            method = "renderCuboid",
            at = {
                    @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILnet/minecraft/class_293;)V"),
                    @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;sodium$push(Lorg/lwjgl/system/MemoryStack;JILnet/minecraft/class_293;)V")
            }
    )
    private static void polydium$skipCopy(VertexBufferWriter writer, MemoryStack stack, long source, int count, class_293 format, Operation<Void> original, @Share("polydium$direct") LocalBooleanRef direct) {
        // The flag is shared only within one renderCuboid call, so the push is skipped only when
        // that same call's allocation came from the target.
        if (!direct.get()) {
            original.call(writer, stack, source, count, format);
        }
    }
}
