/*
 * Lets Sodium's item quad encoder write vertices straight into the destination buffer, instead of
 * into a scratch area on the LWJGL memory stack that is then copied over. Three wraps inside each
 * writeQuadVertices call share one long through @Share. The stackPush wrap reserves space in the
 * writer and stores its address, the nmalloc wrap hands that address out as the write target, and
 * the push wrap drops the copy. The shared value starts at zero for every call, and zero means no
 * reservation, so all three wraps then fall back to the original behaviour.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalLongRef;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;

import org.lwjgl.system.MemoryStack;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(
        targets = "net/caffeinemc/mods/sodium/client/render/immediate/model/BakedModelEncoder",
        remap = false
)
public abstract class MixinDirectVertexItemQuad {
    @WrapOperation(
            method = {
                    "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;" +
                            "Lnet/minecraft/class_4587$class_4665;" +
                            "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;" +
                            "IIIZ)V",
                    "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;" +
                            "Lnet/minecraft/class_4587$class_4665;" +
                            "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;" +
                            "FFFF[F[II)V"
            },
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryStack;stackPush()Lorg/lwjgl/system/MemoryStack;")
    )
    private static MemoryStack polydium$skipStack(Operation<MemoryStack> original,
                                                  @Local(argsOnly = true) VertexBufferWriter writer,
                                                  @Share("polydium$direct") LocalLongRef direct) {
        // The later two wraps read the address stored here, so this relies on stackPush being
        // reached before nmalloc and push. A zero result from reserve means no direct space was
        // obtained.
        long pointer = DirectVertexBuffers.reserve(writer, EntityVertex.FORMAT, 36, 4);
        direct.set(pointer);
        // The stack is skipped only when a reservation succeeded and the skipItemQuadStack toggle
        // is on. The encoder then holds a null stack, which the other two wraps never dereference
        // on the direct path. With the toggle off, the stack is still pushed, but the vertices
        // still go to the reserved address.
        return pointer == 0L || !PolydiumToggles.skipItemQuadStack ? original.call() : null;
    }

    @WrapOperation(
            method = {
                    "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;" +
                            "Lnet/minecraft/class_4587$class_4665;" +
                            "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;" +
                            "IIIZ)V",
                    "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;" +
                            "Lnet/minecraft/class_4587$class_4665;" +
                            "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;" +
                            "FFFF[F[II)V"
            },
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/system/MemoryStack;nmalloc(I)J")
    )
    private static long polydium$writeIntoTarget(MemoryStack stack, int size, Operation<Long> original,
                                                 @Share("polydium$direct") LocalLongRef direct) {
        // Returning the reserved address makes the encoder's vertex writes land directly in the
        // writer's buffer. With no reservation, the scratch allocation from the stack happens as
        // before.
        return direct.get() != 0L ? direct.get() : original.call(stack, size);
    }

    @WrapOperation(
            method = {
                    "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;" +
                            "Lnet/minecraft/class_4587$class_4665;" +
                            "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;" +
                            "IIIZ)V",
                    "writeQuadVertices(Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;" +
                            "Lnet/minecraft/class_4587$class_4665;" +
                            "Lnet/caffeinemc/mods/sodium/client/model/quad/ModelQuadView;" +
                            "FFFF[F[II)V"
            },
            at = {
                    @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/blaze3d/vertex/VertexFormat;)V"),
                    @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/api/vertex/buffer/VertexBufferWriter;sodium$push(Lorg/lwjgl/system/MemoryStack;JILcom/mojang/blaze3d/vertex/VertexFormat;)V")
            }
    )
    private static void polydium$skipCopy(VertexBufferWriter writer, MemoryStack stack, long source, int count,
                                          VertexFormat format, Operation<Void> original,
                                          @Share("polydium$direct") LocalLongRef direct) {
        // Both push and sodium$push are targeted so that the copy is handled whichever name the
        // writer call uses. On the direct path the data is already in place and nothing is copied;
        // otherwise the copy from the stack area runs unchanged.
        if (direct.get() == 0L) {
            original.call(writer, stack, source, count, format);
        }
    }
}
