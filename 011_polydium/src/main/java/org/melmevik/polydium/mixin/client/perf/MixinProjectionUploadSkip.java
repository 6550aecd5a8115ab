/*
 * Skips the GPU write in ProjectionMatrixBuffer.writeBuffer when the projection matrix is
 * bit-for-bit the one written last time. Each buffer instance keeps its own copy of the last
 * uploaded matrix. The first call always uploads, and any differing entry copies the new values in
 * and uploads. Skipping is correct only while the target slice still holds the bytes from that
 * last write.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ProjectionMatrixBuffer.class)
public class MixinProjectionUploadSkip {
    /**
     * An owned copy rather than the caller's matrix, so later changes to the argument cannot make
     * it look already uploaded; null until the first write.
     */
    @Unique private Matrix4f polydium$uploaded;

    @WrapOperation(
        method = "writeBuffer",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/CommandEncoder;writeToBuffer(Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;Ljava/nio/ByteBuffer;)V")
    )
    private void polydium$skipUnchanged(
        CommandEncoder commandEncoder,
        GpuBufferSlice buffer,
        ByteBuffer data,
        Operation<Void> original,
        @Local(argsOnly = true) Matrix4f projectionMatrix
    ) {
        Matrix4f uploaded = this.polydium$uploaded;
        if (uploaded == null) {
            this.polydium$uploaded = new Matrix4f(projectionMatrix);
        } else if (polydium$sameBits(uploaded, projectionMatrix)) {
            return;
        } else {
            // Copies the values into the existing instance instead of allocating a new matrix on
            // each change.
            uploaded.set(projectionMatrix);
        }
        original.call(commandEncoder, buffer, data);
    }

    @Unique
    private static boolean polydium$sameBits(org.joml.Matrix4f a, org.joml.Matrix4f b) {
        return polydium$same(a.m00(), b.m00()) && polydium$same(a.m01(), b.m01()) && polydium$same(a.m02(), b.m02()) && polydium$same(a.m03(), b.m03())
            && polydium$same(a.m10(), b.m10()) && polydium$same(a.m11(), b.m11()) && polydium$same(a.m12(), b.m12()) && polydium$same(a.m13(), b.m13())
            && polydium$same(a.m20(), b.m20()) && polydium$same(a.m21(), b.m21()) && polydium$same(a.m22(), b.m22()) && polydium$same(a.m23(), b.m23())
            && polydium$same(a.m30(), b.m30()) && polydium$same(a.m31(), b.m31()) && polydium$same(a.m32(), b.m32()) && polydium$same(a.m33(), b.m33());
    }

    @Unique
    private static boolean polydium$same(float a, float b) {
        // Raw bit comparison, not ==: 0.0f and -0.0f (bits 0 and 0x80000000) count as different
        // and trigger an upload, and a NaN equals itself when its bits match.
        return Float.floatToRawIntBits(a) == Float.floatToRawIntBits(b);
    }
}
