/*
 * Replaces Transition's per-vertex helper. It reserves room for one EntityVertex in the consumer's
 * direct buffer, transforms the position by the pose matrix, and writes the packed vertex at the
 * reserved address. When no room can be reserved, the original method runs instead.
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

/**
 * Transition's per-vertex transform baker, written straight into the
 * direct vertex buffer as an EntityVertex when one can be reserved, and
 * handed to the original method otherwise.
 */
@Pseudo
@Mixin(targets = "dev.tr7zw.transition.mc.VertexConsumerUtil", remap = false)
public abstract class MixinTransitionVertexWrite {
    @WrapMethod(
            method = "addVertex(Lcom/mojang/blaze3d/vertex/VertexConsumer;Lorg/joml/Matrix4f;FFFFFIIIFFFI)V",
            require = 0,
            expect = 0)
    private static void polydium$writeVertex(
            VertexConsumer consumer, Matrix4f pose, float x, float y, float z, float u, float v, int overlay,
            int blockLight, int skyLight, float nx, float ny, float nz, int alpha, Operation<Void> original) {
        long pointer = DirectVertexBuffers.reserve(consumer, EntityVertex.FORMAT, 36, 1);

        // A zero pointer is the fallback signal; the original then does the transform and write
        // through the consumer.
        if (pointer == 0) {
            original.call(consumer, pose, x, y, z, u, v, overlay, blockLight, skyLight, nx, ny, nz, alpha);

            return;
        }

        // JOML's mCR names column C, row R, so each line dots one matrix row with (x, y, z, 1) and
        // adds the m3R translation, with no perspective divide; with an identity pose and m30 = 2,
        // x = 1 gives tx = 3.
        float tx = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
        float ty = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
        float tz = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();

        // Colour is opaque white with alpha in the top byte (alpha 128 gives 0x80FFFFFF); light
        // puts block in the low 16 bits and sky in the high 16, so block 240 and sky 240 give
        // 0x00F000F0.
        EntityVertex.write(
                pointer,
                tx,
                ty,
                tz,
                (alpha & 0xFF) << 24 | 0xFFFFFF,
                u,
                v,
                overlay,
                blockLight & 0xFFFF | (skyLight & 0xFFFF) << 16,
                NormI8.pack(nx, ny, nz));
    }
}
