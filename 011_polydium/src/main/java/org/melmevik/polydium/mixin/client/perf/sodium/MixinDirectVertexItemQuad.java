/*
 * Makes both overloads of Sodium's BakedModelEncoder.writeQuadVertices write their quad in place.
 * The nmalloc wrap reserves four vertices in the target through DirectVertexBuffers and sets a
 * @Share flag for that call, and the push wrap reads the flag to skip copying vertices that are
 * already there. A zero pointer from reserve leaves both the stack allocation and the push as they
 * were.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/immediate/model/BakedModelEncoder", remap = false)
public abstract class MixinDirectVertexItemQuad {
    // Reserve the quad's four EntityVertex records directly in the target buffer so the quad is
    // written in place instead of into stack memory that is copied afterwards.
    @WrapOperation(method = {
            "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;IIIZ)V",
            "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;FFFF[F[II)V"
    }, at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryStack;nmalloc(I)J"))
    private static long polydium$writeIntoTarget(MemoryStack stack, int size, Operation<Long> original,
                                                 @Local(argsOnly = true) VertexBufferWriter writer,
                                                 @Share("polydium$direct") LocalBooleanRef direct) {
        // 9 * 4 = 36 bytes per EntityVertex record, times four vertices, gives 144 bytes; the size
        // the original asked nmalloc for is not used on this path.
        long pointer = DirectVertexBuffers.reserve(writer, EntityVertex.FORMAT, 9 * 4, 4);
        if (pointer != 0L) {
            direct.set(true);
            return pointer;
        }
        // Reached when reserve returns 0; direct stays false, so the matching push still copies
        // from stack memory.
        return original.call(stack, size);
    }

    // The vertices already sit in the target when they were written in place, so skip the copy.
    @WrapOperation(method = {
            "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;IIIZ)V",
            "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;Lnet/minecraft/class_4587$class_4665;Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;FFFF[F[II)V"
    }, at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/blaze3d/vertex/VertexFormat;)V"))
    private static void polydium$skipCopy(VertexBufferWriter writer, MemoryStack stack, long source, int count,
                                          VertexFormat format, Operation<Void> original,
                                          @Share("polydium$direct") LocalBooleanRef direct) {
        // The flag starts false in every writeQuadVertices call, so a quad is never both written
        // in place and pushed again.
        if (!direct.get()) original.call(writer, stack, source, count, format);
    }
}
