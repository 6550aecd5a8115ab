/*
 * Wraps the Vulkan command encoder's clear, upload and copy calls in GpuProfiler operations while
 * profiling is recording. Each HEAD hook picks a command buffer, passes it to GpuProfiler.beginOp
 * with the operation kind, and stores it in polydium$profiledBuffer. The shared RETURN hook then
 * calls GpuProfiler.end on that stored buffer. Every hook has require = 0, so any method name that
 * matches nothing is skipped instead of failing mixin application.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = VulkanCommandEncoder.class, remap = false)
public abstract class MixinGpuProfileVulkanEncoderBackport {
    @Shadow
    private VkCommandBuffer currentCommandBuffer;
    /**
     * Buffer the current operation began on, so the RETURN hook ends it on that buffer instead of
     * asking the encoder again.
     */
    @Unique
    private VkCommandBuffer polydium$profiledBuffer;

    @Inject(method = {"clearColorTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;)V", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V", "clearDepthTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileClear(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Clears use currentCommandBuffer when it is set and otherwise fall back to
            // commandBuffer(). The assignment inside the argument stores the chosen buffer and
            // passes it in one expression.
            GpuProfiler.beginOp(this.polydium$profiledBuffer = this.currentCommandBuffer != null ? this.currentCommandBuffer : ((VulkanCommandEncoder) (Object) this).commandBuffer(), GpuProfiler.OP_CLEAR);
        }
    }

    /**
     * order = 1100 places this injector after any that keep the default order of 1000 at the same
     * method head.
     */
    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Ljava/nio/ByteBuffer;IIIIII)V", "copyBufferToTexture"}, at = @At("HEAD"), require = 0, order = 1100)
    private void polydium$profileUpload(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            GpuProfiler.beginOp(this.polydium$profiledBuffer = ((VulkanCommandEncoder) (Object) this).commandBuffer(), GpuProfiler.OP_UPLOAD);
        }
    }

    @Inject(method = {"copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;I)V", "copyTextureToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            GpuProfiler.beginOp(this.polydium$profiledBuffer = ((VulkanCommandEncoder) (Object) this).commandBuffer(), GpuProfiler.OP_COPY);
        }
    }

    /**
     * This list must cover every method named in the three HEAD hooks, because each beginOp is
     * paired only with the end call made here.
     */
    @Inject(method = {"clearColorTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;)V", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;Lorg/joml/Vector4fc;Lcom/mojang/blaze3d/textures/GpuTexture;D)V", "clearDepthTexture", "writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Ljava/nio/ByteBuffer;IIIIII)V", "copyBufferToTexture", "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;I)V", "copyTextureToTexture"}, at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Uses the stored buffer, so the end call matches whichever buffer the HEAD hook chose
            // for this operation.
            GpuProfiler.end(this.polydium$profiledBuffer);
        }
    }
}
