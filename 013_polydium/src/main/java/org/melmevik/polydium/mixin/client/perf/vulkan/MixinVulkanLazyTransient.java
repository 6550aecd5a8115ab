/*
 * Delays the transient-memory command buffer until a GPU-mapped copy is actually recorded.
 * beginSubmit no longer allocates a buffer and skips executing the null it gets in its place.
 * recordGpuMappedCopy allocates the buffer on first use and places it at the front of the
 * encoder's current submission. endSubmit ends only a buffer that was started. A submit with no
 * copies therefore adds no command buffer at all.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanTransientMemory;

import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanFrontSubmission;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanTransientMemory.class)
public abstract class MixinVulkanLazyTransient {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VulkanCommandEncoder encoder;
    @Shadow private VkCommandBuffer commandBuffer;

    /**
     * Replaces the allocation with null. It throws if a buffer from an earlier submit is still
     * held, because the lazy path allocates only when commandBuffer is null.
     */
    @WrapOperation(method = "beginSubmit", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;allocateAndBeginTransientCommandBuffer()Lorg/lwjgl/vulkan/VkCommandBuffer;"))
    private VkCommandBuffer polydium$beginLazily(final VulkanCommandEncoder instance, final Operation<VkCommandBuffer> original) {
        if (this.commandBuffer != null) {
            throw new IllegalStateException("Transient command buffer is still open");
        }
        return null;
    }

    /**
     * A null buffer is not passed to execute. Once a copy is recorded, polydium$executeFirst
     * registers the buffer instead.
     */
    @WrapWithCondition(method = "beginSubmit", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;execute(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"))
    private boolean polydium$executeOnFirstCopy(final VulkanCommandEncoder encoder, final VkCommandBuffer commandBuffer) {
        return commandBuffer != null;
    }

    /**
     * Runs before the copy regions are built, so the buffer exists before any copy command is
     * recorded. Later copies reuse it.
     */
    @Inject(method = "recordGpuMappedCopy", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkBufferCopy;calloc(ILorg/lwjgl/system/MemoryStack;)Lorg/lwjgl/vulkan/VkBufferCopy$Buffer;"))
    private void polydium$beginOnFirstCopy(final CallbackInfo ci) {
        if (this.commandBuffer != null) return;

        this.commandBuffer = this.encoder.allocateAndBeginTransientCommandBuffer();

        @SuppressWarnings("ConstantConditions")
        final var builder = (VulkanFrontSubmission) ((MixinVulkanLazyTransientEncoderAccessor) this.encoder).polydium$submissionBuilder();
        // Placed first so the copies into device buffers run ahead of work that is already queued
        // in the encoder's current submission.
        builder.polydium$executeFirst(this.commandBuffer, this.device.graphicsQueue());
    }

    @WrapOperation(method = "endSubmit", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkEndCommandBuffer(Lorg/lwjgl/vulkan/VkCommandBuffer;)I"))
    private int polydium$endOnlyStarted(final VkCommandBuffer commandBuffer, final Operation<Integer> original) {
        // With no copies there is nothing to end, and a success code is returned in its place.
        return commandBuffer == null ? VK12.VK_SUCCESS : original.call(commandBuffer);
    }
}
