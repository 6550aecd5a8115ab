/*
 * Gives the command encoder the legacy fallbacks for devices without dynamic rendering or push
 * descriptors. Descriptor pools are created on first use and hand out sets to the render pass
 * descriptor code. They are retired at the start of every submit and destroyed in destroy. Begin
 * and end rendering go through the device flag, so a render pass begun with the fallback is also
 * ended with it.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanLegacyEncoder implements VulkanLegacyRendering.Encoder {
    @Shadow @Final private VulkanDevice device;

    @Unique private VulkanLegacyRendering.DescriptorPools polydium$descriptorPools;

    @Override
    public long polydium$allocateDescriptorSet(long layout) {
        // The pools stay null until a set is first needed; allocation is reached only from the
        // non-push-descriptor path, so encoders on push-descriptor devices never create pools.
        if (this.polydium$descriptorPools == null) {
            this.polydium$descriptorPools = new VulkanLegacyRendering.DescriptorPools(
                this.device, (VulkanCommandEncoder) (Object) this
            );
        }
        return this.polydium$descriptorPools.allocate(layout);
    }

    @WrapOperation(method = "createRenderPass", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V"))
    private void polydium$beginRenderPass(VkCommandBuffer commandBuffer, VkRenderingInfo renderingInfo, Operation<Void> original, @Local(argsOnly = true) RenderPassDescriptor descriptor) {
        if (((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering()) {
            original.call(commandBuffer, renderingInfo);
        } else {
            // The render area comes from the VkRenderingInfo the original code built, and the
            // descriptor decides which render pass begins.
            VulkanLegacyRendering.beginRenderPass(this.device, (VulkanCommandEncoder) (Object) this, commandBuffer, descriptor, renderingInfo.renderArea());
        }
    }

    @WrapOperation(method = "submitRenderPass", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdEndRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"))
    private void polydium$endRenderPass(VkCommandBuffer commandBuffer, Operation<Void> original) {
        // The device flag does not change after construction, so this picks the same branch the
        // matching begin call took.
        if (((VulkanLegacyRendering.Device) this.device).polydium$dynamicRendering()) {
            original.call(commandBuffer);
        } else {
            VulkanLegacyRendering.endRenderPass(commandBuffer);
        }
    }

    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$retireDescriptorPool(CallbackInfo ci) {
        // Runs before the original submit body; nothing happens if this encoder never allocated a
        // set.
        if (this.polydium$descriptorPools != null) {
            this.polydium$descriptorPools.retire();
        }
    }

    /**
     * Placed at the semaphore destruction inside destroy, so the pools go away while the device is
     * still alive.
     */
    @Inject(method = "destroy", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/VK12;vkDestroySemaphore(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkAllocationCallbacks;)V"))
    private void polydium$destroyDescriptorPools(CallbackInfo ci) {
        if (this.polydium$descriptorPools != null) {
            this.polydium$descriptorPools.destroy();
        }
    }
}
