/*
 * Skips OpenGL error bookkeeping when small GPU buffers are created. Both createBuffer overloads
 * clear pending GL errors before allocating and read the error flag afterwards. These wrappers run
 * that clear and that read only for buffers of at least polydium$CHECKED_SIZE bytes. The size
 * comes from the long argument in one overload and from the data's remaining bytes in the other.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlDevice")
public abstract class MixinGlCreateBufferErrorSync {

    @Unique
    private static final long polydium$CHECKED_SIZE = 1 << 20;

    @WrapOperation(method = "createBuffer(Ljava/util/function/Supplier;IJ)Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;clearGlErrors()V"))
    private void polydium$skipClear(Operation<Void> original, @Local(argsOnly = true) long size) {
        // The clear and the later check use the same test, so a large buffer gets both and a small
        // one gets neither. For example, a 64 KiB request skips both.
        if (size >= polydium$CHECKED_SIZE) original.call();
    }

    @WrapOperation(method = "createBuffer(Ljava/util/function/Supplier;IJ)Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_getError()I"))
    private int polydium$skipCheck(Operation<Integer> original, @Local(argsOnly = true) long size) {
        // Returning GL_NO_ERROR lets the caller see no error without querying the driver.
        return size >= polydium$CHECKED_SIZE ? original.call() : GL11C.GL_NO_ERROR;
    }

    @WrapOperation(method = "createBuffer(Ljava/util/function/Supplier;ILjava/nio/ByteBuffer;)Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;clearGlErrors()V"))
    private void polydium$skipClearData(Operation<Void> original, @Local(argsOnly = true) ByteBuffer data) {
        // Here the size is data.remaining(), so the buffer is measured from its position to its
        // limit, not by its capacity.
        if (data.remaining() >= polydium$CHECKED_SIZE) original.call();
    }

    @WrapOperation(method = "createBuffer(Ljava/util/function/Supplier;ILjava/nio/ByteBuffer;)Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_getError()I"))
    private int polydium$skipCheckData(Operation<Integer> original, @Local(argsOnly = true) ByteBuffer data) {
        return data.remaining() >= polydium$CHECKED_SIZE ? original.call() : GL11C.GL_NO_ERROR;
    }
}
