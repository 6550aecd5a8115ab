/*
 * Replaces the wrapped vertex writer for a single textured, lit entity vertex with a direct write
 * into the consumer's memory. It asks DirectVertexBuffers for room for one vertex in the entity
 * format. If it gets an address, it transforms the position by the matrix and packs colour, light
 * and normal itself. Otherwise it runs the original method unchanged. The result is opaque white
 * scaled by the given alpha.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.caffeinemc.mods.sodium.api.util.NormI8;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.perf.DirectVertexBuffers;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "dev.tr7zw.transition.mc.VertexConsumerUtil", remap = false)
public abstract class MixinTransitionVertexWrite {
    /**
     * require and expect are 0, so the game still loads when the target class or method is absent;
     * the wrap is then simply not applied.
     */
    @WrapMethod(
        method = "addVertex(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lorg/joml/Matrix4f;FFFFFIIIFFFI)V",
        require = 0,
        expect = 0
    )
    private static void polydium$writeVertex(
        VertexConsumer consumer,
        Matrix4f matrix,
        float x,
        float y,
        float z,
        float u,
        float v,
        int overlay,
        int blockLight,
        int skyLight,
        float normalX,
        float normalY,
        float normalZ,
        int alpha,
        Operation<Void> original
    ) {
        // Reserve one entity vertex (36 bytes) directly in the consumer's buffer; 0 means unsupported.
        long pointer = DirectVertexBuffers.reserve(consumer, EntityVertex.FORMAT, 36, 1);
        // A zero address is the only signal that the direct path cannot be used, so every such
        // consumer goes through the original writer with identical arguments.
        if (pointer == 0L) {
            original.call(consumer, matrix, x, y, z, u, v, overlay, blockLight, skyLight, normalX, normalY, normalZ, alpha);
            return;
        }

        // The position is an affine transform with the matrix translation in m30 to m32 and no
        // divide by w. Colour keeps only the low 8 bits of alpha above RGB 0xFFFFFF, so alpha 128
        // gives 0x80FFFFFF. Light puts block in the low 16 bits and sky in the high 16, so 240 and
        // 240 give 0x00F000F0. The normal is packed exactly as passed in.
        EntityVertex.write(
            pointer,
            matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30(),
            matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31(),
            matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32(),
            ((alpha & 255) << 24) | 0xFFFFFF,
            u,
            v,
            overlay,
            (blockLight & 0xFFFF) | ((skyLight & 0xFFFF) << 16),
            NormI8.pack(normalX, normalY, normalZ)
        );
    }
}
