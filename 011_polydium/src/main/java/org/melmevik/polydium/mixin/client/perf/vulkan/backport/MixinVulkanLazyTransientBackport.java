/*
 * Defers VulkanTransientMemory's upload command buffer until it is needed. beginSubmit no longer
 * allocates or executes a buffer. Instead, the first recordGpuMappedCopy allocates and begins one
 * and places it at the front of the encoder's pending submission, and endSubmit only ends a buffer
 * that was started. The commandBuffer field is the shared state, and null means no copy has begun
 * a buffer.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanFrontSubmission;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanTransientMemory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The transient upload command buffer is opened lazily on the first recorded copy and placed at the
 * front of the encoder's current submission. If no copy is recorded, no command buffer is begun,
 * executed or ended.
 */
@Mixin(VulkanTransientMemory.class)
public abstract class MixinVulkanLazyTransientBackport {

    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VulkanCommandEncoder encoder;
    @Shadow private VkCommandBuffer commandBuffer;

    @WrapOperation(method = "beginSubmit", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;allocateAndBeginTransientCommandBuffer()Lorg/lwjgl/vulkan/VkCommandBuffer;"))
    private VkCommandBuffer polydium$beginLazily(VulkanCommandEncoder encoder, Operation<VkCommandBuffer> original) {
        // The original allocation is never called. A buffer still held here means the previous
        // submission was not closed out.
        if (this.commandBuffer != null) throw new IllegalStateException("Transient command buffer is still open");
        return null;
    }

    @WrapWithCondition(method = "beginSubmit", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;execute(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"))
    private boolean polydium$executeOnFirstCopy(VulkanCommandEncoder encoder, VkCommandBuffer commandBuffer) {
        // This is always false after the wrapper above returns null, so beginSubmit executes
        // nothing.
        return commandBuffer != null;
    }

    @Inject(method = "recordGpuMappedCopy", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/VkBufferCopy;calloc(ILorg/lwjgl/system/MemoryStack;)Lorg/lwjgl/vulkan/VkBufferCopy$Buffer;"))
    private void polydium$beginOnFirstCopy(CallbackInfo ci) {
        // The injection sits just before the copy region is allocated, so the buffer exists when
        // the copy is recorded. Later copies reuse the same buffer.
        if (this.commandBuffer != null) return;
        this.commandBuffer = this.encoder.allocateAndBeginTransientCommandBuffer();
        // The cast works because the Submission mixin implements VulkanFrontSubmission.
        // executeFirst makes the upload run ahead of work already in the submission.
        VulkanFrontSubmission frontSubmission = (VulkanFrontSubmission) ((MixinVulkanLazyTransientEncoderAccessorBackport) this.encoder).polydium$submissionBuilder();
        frontSubmission.polydium$executeFirst(this.commandBuffer, this.device.graphicsQueue());
    }

    @WrapOperation(method = "endSubmit", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkEndCommandBuffer(Lorg/lwjgl/vulkan/VkCommandBuffer;)I"))
    private int polydium$endOnlyStarted(VkCommandBuffer commandBuffer, Operation<Integer> original) {
        // 0 is VK_SUCCESS, so a submission with no copies reports a clean end without calling
        // vkEndCommandBuffer.
        if (commandBuffer == null) return 0;
        return original.call(commandBuffer);
    }
}
