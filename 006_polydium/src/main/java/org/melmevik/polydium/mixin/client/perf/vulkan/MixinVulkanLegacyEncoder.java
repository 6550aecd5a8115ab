/*
 * Routes the command encoder's dynamic-rendering, barrier and timestamp calls to fallback
 * implementations when the device or VulkanSync reports the modern path unavailable, and gives
 * each encoder its own lazily created descriptor pools. The pools are created on the first
 * allocation, retired at the start of every submit and destroyed during destroy. Before that,
 * destroy ends any command buffer still recording outside a render pass. Each wrapper checks its
 * flag on every call, so a changed flag only affects commands recorded afterwards.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfileFlag;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wires the legacy-device paths into the command encoder: descriptor pool
 * management, dynamic-rendering begin/end fallbacks, and synchronization2
 * barrier and timestamp fallbacks.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanLegacyEncoder implements VulkanLegacyRendering.Encoder {
    @Unique private static final Logger polydium$LOGGER = LogUtils.getLogger();

    /**
     * Shadowed target field; it is cast to VulkanLegacyRendering.Device to ask whether dynamic
     * rendering is in use.
     */
    @Shadow @Final private VulkanDevice device;

    /**
     * Only the destroy hook reads these, to tell whether a command buffer is still recording and
     * whether a render pass is current.
     */
    @Shadow @Nullable private VkCommandBuffer currentCommandBuffer;
    @Shadow @Nullable private VulkanRenderPass currentRenderPass;
    @Shadow @Nullable private VkCommandBuffer currentInitCommandBuffer;

    /**
     * Shadow stub: Mixin binds calls to the target's own method, so this body never runs.
     */
    @Shadow private void endCommandBuffer() { throw new AssertionError(); }

    /**
     * Null until the first descriptor set allocation; every later hook null-checks it, so an
     * encoder that never allocates skips retire and destroy.
     */
    @Unique private VulkanLegacyRendering.DescriptorPools polydium$descriptorPools;

    @Override
    public long polydium$allocateDescriptorSet(final long setLayout) {
        // The double cast through Object lets the mixin pass itself as the encoder type it is
        // merged into.
        if (this.polydium$descriptorPools == null) this.polydium$descriptorPools = new VulkanLegacyRendering.DescriptorPools(this.device, (VulkanCommandEncoder) (Object) this);
        return this.polydium$descriptorPools.allocate(setLayout);
    }

    @WrapOperation(
        method = "createRenderPass",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V")
    )
    private void polydium$beginRenderPass(final VkCommandBuffer commandBuffer, final VkRenderingInfo renderingInfo, final Operation<Void> original, @Local(argsOnly = true) final RenderPassDescriptor descriptor) {
        // Profiling state is read once, so the begin and end markers stay paired even if recording
        // changes during the call.
        final boolean profiled = GpuProfileFlag.ENABLED && GpuProfiler.recording;
        if (profiled) GpuProfiler.beginPass(commandBuffer);
        if (((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering()) {
            original.call(commandBuffer, renderingInfo);
        } else {
            // Without dynamic rendering, only the pass descriptor and the render area from
            // renderingInfo reach the legacy begin; the rest of renderingInfo is not forwarded.
            VulkanLegacyRendering.beginRenderPass(this.device, (VulkanCommandEncoder) (Object) this, commandBuffer, descriptor, renderingInfo.renderArea());
        }
        if (profiled) GpuProfiler.end(commandBuffer);
    }

    @WrapOperation(
        method = "submitRenderPass",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdEndRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;)V")
    )
    private void polydium$endRenderPass(final VkCommandBuffer commandBuffer, final Operation<Void> original) {
        // Must make the same choice as the begin wrapper, or the end call would not match the kind
        // of pass that was begun.
        if (((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering()) {
            original.call(commandBuffer);
        } else {
            VulkanLegacyRendering.endRenderPass(commandBuffer);
        }
    }

    /**
     * Runs before the encoder's own submit work, so the pools are retired once per submission.
     */
    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$retireDescriptorPool(final CallbackInfo ci) {
        if (this.polydium$descriptorPools != null) this.polydium$descriptorPools.retire();
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void polydium$endOpenCommandBuffer(final CallbackInfo ci) {
        final boolean open = this.currentCommandBuffer != null || this.currentInitCommandBuffer != null;
        // A buffer with a render pass still current is left untouched; only buffers recording
        // outside a pass are ended, with a warning.
        if (open && this.currentRenderPass == null) {
            polydium$LOGGER.warn("Ending open Vulkan command buffer before device shutdown");
            this.endCommandBuffer();
        }
    }

    /**
     * Fires where destroy reaches the semaphore destruction call, which comes after the HEAD hook
     * has ended any open command buffer.
     */
    @Inject(
        method = "destroy",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkDestroySemaphore(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkAllocationCallbacks;)V")
    )
    private void polydium$destroyDescriptorPools(final CallbackInfo ci) {
        if (this.polydium$descriptorPools != null) this.polydium$descriptorPools.destroy();
    }

    /**
     * Static to match the static memoryBarrier overload it wraps; the sync2 call runs only when
     * VulkanSync.sync2 is set, otherwise the same dependency info goes to
     * VulkanSync.pipelineBarrier.
     */
    @WrapOperation(
        method = "memoryBarrier(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/system/MemoryStack;)V",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdPipelineBarrier2KHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkDependencyInfo;)V")
    )
    private static void polydium$legacyBarrier(final VkCommandBuffer commandBuffer, final VkDependencyInfo info, final Operation<Void> original) {
        if (VulkanSync.sync2) original.call(commandBuffer, info);
        else VulkanSync.pipelineBarrier(commandBuffer, info);
    }

    /**
     * require = 2 makes Mixin fail to apply unless at least two timestamp calls are wrapped across
     * writeTimestamp and getTimestampNow.
     */
    @WrapOperation(
        method = {"writeTimestamp", "getTimestampNow"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdWriteTimestamp2KHR(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"),
        require = 2
    )
    private void polydium$legacyTimestamp(final VkCommandBuffer commandBuffer, final long stage, final long queryPool, final int query, final Operation<Void> original) {
        if (VulkanSync.sync2) original.call(commandBuffer, stage, queryPool, query);
        else VulkanSync.writeTimestamp(commandBuffer, stage, queryPool, query);
    }
}
