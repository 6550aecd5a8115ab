/*
 * Collects object-creation commands, including texture initialisation, in one shared command
 * buffer that is allocated only when first asked for. When the encoder ends its current command
 * buffer, the init buffer is finished with a memory barrier and ended. It is then placed just
 * ahead of the current buffer in the submission's top stage, or added with executeCommands if the
 * current buffer is not found there. Since allocateAndBeginTransientCommandBuffer is also hooked
 * to reset VulkanDynamicState, the first request for the init buffer clears that cache too.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanQueue;
import com.mojang.blaze3d.vulkan.VulkanUtils;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanInitCommandBuffer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shares one lazily begun init command buffer for object creation work (including
 * {@link com.mojang.blaze3d.vulkan.VulkanCommandEncoder#textureInitCommandBuffer}), and submits it ahead of the
 * current command buffer when that command buffer ends.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanInitCommandBuffer implements VulkanInitCommandBuffer {
    @Shadow public abstract VkCommandBuffer allocateAndBeginTransientCommandBuffer();

    @Shadow @Final private VulkanDevice device;
    @Shadow private VulkanQueue.Submission submissionBuilder;
    @Shadow @Nullable private VkCommandBuffer currentCommandBuffer;
    /**
     * Null when no init work has been recorded since the last endCommandBuffer. After it is first
     * set, every caller shares the same buffer until that point.
     */
    @Unique @Nullable private VkCommandBuffer polydium$initCommandBuffer;

    @Override
    public VkCommandBuffer polydium$objectInitCommandBuffer() {
        if (this.polydium$initCommandBuffer == null) {
            this.polydium$initCommandBuffer = this.allocateAndBeginTransientCommandBuffer();
        }

        return this.polydium$initCommandBuffer;
    }

    /**
     * Cancels the texture init buffer it would normally return and returns the shared init buffer
     * in its place, so texture and other object init share one command buffer.
     */
    @Inject(method = "textureInitCommandBuffer", at = @At("HEAD"), cancellable = true)
    private void polydium$textureInit(final CallbackInfoReturnable<VkCommandBuffer> cir) {
        cir.setReturnValue(this.polydium$objectInitCommandBuffer());
    }

    @Inject(method = "endCommandBuffer", at = @At("HEAD"))
    private void polydium$submitInit(final CallbackInfo ci) {
        // An encoder that recorded no init work ends its buffer with no extra submission.
        final VkCommandBuffer init = this.polydium$initCommandBuffer;
        if (init == null) return;

        // Cleared before submitting, so creation work requested after this point begins a fresh
        // init buffer.
        this.polydium$initCommandBuffer = null;

        try (final var stack = MemoryStack.stackPush()) {
            // Make writes visible to whatever follows, whatever holds it.
            VulkanCommandEncoder.memoryBarrier(init, stack);
        }

        VulkanUtils.crashIfFailure(this.device, VK12.vkEndCommandBuffer(init), "Failed to end VkCommandBuffer");

        // Insert it right before the current command buffer in the top stage, so the init work runs before it.
        if (this.currentCommandBuffer != null) {
            // The top stage of the submission is read through accessors.
            final Object submitStage = ((MixinVulkanInitCommandBufferSubmission) this.submissionBuilder).polydium$stages().top();
            final List<VkCommandBuffer> buffers = ((MixinVulkanLazyTransientStageAccessor) submitStage).polydium$commandBuffers();
            // Inserting at the current buffer's index moves it one slot later. For example, [a,
            // current] becomes [a, init, current].
            final int index = buffers.indexOf(this.currentCommandBuffer);

            if (index >= 0) {
                buffers.add(index, init);
                return;
            }
        }

        // Reached when there is no current buffer or the top stage does not hold it. The init
        // buffer is then added through the submission's own executeCommands.
        this.submissionBuilder.executeCommands(init);
    }
}
