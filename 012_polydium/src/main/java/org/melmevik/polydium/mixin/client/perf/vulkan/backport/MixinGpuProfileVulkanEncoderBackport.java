/*
 * Times Vulkan clear, upload and copy commands for the GPU profiler. A HEAD handler starts an op
 * of the matching kind, and one shared RETURN handler ends it. Between the two calls, the command
 * buffer the op began on is kept in a field. Nothing is recorded unless GpuProfiler.recording is
 * set.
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

    /**
     * Set by the encoder itself. When it is null, the clear hook falls back to commandBuffer().
     */
    @Shadow
    private VkCommandBuffer currentCommandBuffer;

    /**
     The command buffer the current profiled op began on, so its end is recorded on the same buffer.
     */
    @Unique
    private VkCommandBuffer polydium$profiledBuffer;

    /**
     * require = 0 lets the mixin apply even if some of these method names match nothing.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture"},
            at = @At("HEAD"), require = 0)
    private void polydium$profileClear(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Clears record on currentCommandBuffer when it is set, otherwise on commandBuffer().
            // The choice is stored so the end is written to the same buffer.
            GpuProfiler.beginOp(polydium$profiledBuffer = currentCommandBuffer != null ? currentCommandBuffer : ((VulkanCommandEncoder) (Object) this).commandBuffer(), GpuProfiler.OP_CLEAR);
        }
    }

    /**
     * order = 1100 runs this after HEAD handlers with the default order 1000 on the same methods.
     * Uploads always profile on commandBuffer().
     */
    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture", "copyBufferToTexture"}, at = @At("HEAD"), require = 0, order = 1100)
    private void polydium$profileUpload(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            GpuProfiler.beginOp(polydium$profiledBuffer = ((VulkanCommandEncoder) (Object) this).commandBuffer(), GpuProfiler.OP_UPLOAD);
        }
    }

    @Inject(method = {"copyTextureToBuffer", "copyTextureToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            GpuProfiler.beginOp(polydium$profiledBuffer = ((VulkanCommandEncoder) (Object) this).commandBuffer(), GpuProfiler.OP_COPY);
        }
    }

    /**
     * Lists every method started above, so each begun op gets an end. RETURN is reached only on
     * normal exit.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture", "writeToBuffer", "copyToBuffer", "writeToTexture", "copyBufferToTexture", "copyTextureToBuffer", "copyTextureToTexture"}, at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Uses the stored buffer rather than re-reading it, since the buffer may have changed
            // during the op.
            GpuProfiler.end(polydium$profiledBuffer);
        }
    }
}
