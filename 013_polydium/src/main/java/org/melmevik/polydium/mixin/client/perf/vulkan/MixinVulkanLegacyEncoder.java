/*
 * Lets the command encoder run without dynamic rendering, push descriptors or synchronization2.
 * Each extension call is wrapped, and at every call the wrap picks either the original or a
 * fallback in VulkanLegacyRendering or VulkanSync. The encoder also owns lazily created descriptor
 * pools, which the descriptor fallback allocates from. The pools are retired at the start of every
 * submit and destroyed during encoder destroy, before the semaphores. On destroy, an open command
 * buffer with no active render pass is ended first.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.logging.LogUtils;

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

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanLegacyEncoder implements VulkanLegacyRendering.Encoder {
    @Unique private static final Logger polydium$LOGGER = LogUtils.getLogger();

    @Shadow @Final private VulkanDevice device;
    @Shadow @Nullable private VkCommandBuffer currentCommandBuffer;
    @Shadow @Nullable private VulkanRenderPass currentRenderPass;
    @Shadow private void endCommandBuffer() { throw new AssertionError(); }

    /**
     * This stays null until the first set is requested, so a device using push descriptors never
     * creates pools.
     */
    @Unique private VulkanLegacyRendering.DescriptorPools polydium$descriptorPools;

    @Override
    public long polydium$allocateDescriptorSet(long setLayout) {
        if (this.polydium$descriptorPools == null) {
            this.polydium$descriptorPools = new VulkanLegacyRendering.DescriptorPools(this.device, (VulkanCommandEncoder) (Object) this);
        }
        // The pools are built from this encoder and its device on first use. Every later
        // allocation goes through the same instance.
        return this.polydium$descriptorPools.allocate(setLayout);
    }

    @WrapOperation(method = "createRenderPass", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V"))
    private void polydium$beginRenderPass(VkCommandBuffer commandBuffer, VkRenderingInfo renderingInfo, Operation<Void> original, @Local(argsOnly = true) RenderPassDescriptor descriptor) {
        // Evaluated once into a local so the profiler's begin and end stay paired even if
        // recording toggles during the call.
        boolean profiled = GpuProfileFlag.ENABLED && GpuProfiler.recording;
        if (profiled) {
            GpuProfiler.beginPass(commandBuffer);
        }
        if (((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering()) {
            original.call(commandBuffer, renderingInfo);
        } else {
            // Without dynamic rendering, a classic render pass is begun from the pass descriptor.
            // Only the render area is taken from the prepared rendering info.
            VulkanLegacyRendering.beginRenderPass(this.device, (VulkanCommandEncoder) (Object) this, commandBuffer, descriptor, renderingInfo.renderArea());
        }
        if (profiled) {
            GpuProfiler.end(commandBuffer);
        }
    }

    @WrapOperation(method = "submitRenderPass", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdEndRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"))
    private void polydium$endRenderPass(VkCommandBuffer commandBuffer, Operation<Void> original) {
        // This takes the same branch as the begin wrap because the device flag never changes after
        // construction. As a result, a begun render pass is always ended the same way it was
        // started.
        if (((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering()) {
            original.call(commandBuffer);
        } else {
            VulkanLegacyRendering.endRenderPass(commandBuffer);
        }
    }

    /**
     * Injected at HEAD, so the pools are retired before the original submit body runs.
     */
    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$retireDescriptorPool(CallbackInfo ci) {
        if (this.polydium$descriptorPools != null) {
            this.polydium$descriptorPools.retire();
        }
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void polydium$endOpenCommandBuffer(CallbackInfo ci) {
        boolean open = this.currentCommandBuffer != null;
        // The buffer is ended only when no render pass is open. With a pass still open, it is left
        // as it is.
        if (open && this.currentRenderPass == null) {
            polydium$LOGGER.warn("Ending open Vulkan command buffer before device shutdown");
            this.endCommandBuffer();
        }
    }

    /**
     * Injected right before the semaphore destroy call, so the pools are freed while the device
     * still exists. An encoder that never allocated has nothing to free.
     */
    @Inject(method = "destroy", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkDestroySemaphore(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkAllocationCallbacks;)V"))
    private void polydium$destroyDescriptorPools(CallbackInfo ci) {
        if (this.polydium$descriptorPools != null) {
            this.polydium$descriptorPools.destroy();
        }
    }

    /**
     * This method is static because the wrapped memoryBarrier is static. It reads the global sync2
     * flag rather than any per-device state.
     */
    @WrapOperation(method = "memoryBarrier(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/system/MemoryStack;)V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdPipelineBarrier2KHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkDependencyInfo;)V"))
    private static void polydium$legacyBarrier(VkCommandBuffer commandBuffer, VkDependencyInfo info, Operation<Void> original) {
        if (VulkanSync.sync2) {
            original.call(commandBuffer, info);
        } else {
            VulkanSync.pipelineBarrier(commandBuffer, info);
        }
    }

    /**
     * Covers both timestamp methods. require = 2 makes application fail unless both call sites are
     * found, so neither one can silently keep the extension call.
     */
    @WrapOperation(method = {"writeTimestamp", "getTimestampNow"}, at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdWriteTimestamp2KHR(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"), require = 2)
    private void polydium$legacyTimestamp(VkCommandBuffer commandBuffer, long stage, long queryPool, int query, Operation<Void> original) {
        if (VulkanSync.sync2) {
            original.call(commandBuffer, stage, queryPool, query);
        } else {
            VulkanSync.writeTimestamp(commandBuffer, stage, queryPool, query);
        }
    }
}
