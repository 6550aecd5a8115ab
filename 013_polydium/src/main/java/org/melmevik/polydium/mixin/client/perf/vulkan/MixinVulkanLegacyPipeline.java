/*
 * Builds graphics pipelines against a cached classic render pass when the device lacks dynamic
 * rendering. It also exposes each pipeline's descriptor set layout to the descriptor fallback. The
 * wrap covers both pipeline-creation calls in compile, and it passes straight through when dynamic
 * rendering is enabled.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanRenderPipeline.class)
public abstract class MixinVulkanLegacyPipeline implements VulkanLegacyRendering.Pipeline {
    @Shadow public abstract VulkanBindGroupLayout layout();

    @Override
    public long polydium$descriptorSetLayout() {
        // Returns the bind group layout's handle, which the descriptor fallback allocates its sets
        // against.
        return this.layout().handle();
    }

    @WrapOperation(method = "compile", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCreateGraphicsPipelines(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkGraphicsPipelineCreateInfo$Buffer;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"), require = 2, allow = 2)
    private static int polydium$useRenderPass(VkDevice vkDevice, long pipelineCache, VkGraphicsPipelineCreateInfo.Buffer createInfos, VkAllocationCallbacks allocator, LongBuffer pipelines, Operation<Integer> original, @Local(argsOnly = true) VulkanDevice device) {
        VulkanLegacyRendering.Device legacy = (VulkanLegacyRendering.Device) device;
        if (legacy.polydium$dynamicRendering()) {
            return original.call(vkDevice, pipelineCache, createInfos, allocator, pipelines);
        }
        // Only the first create info is changed. Its pNext is read as a
        // VkPipelineRenderingCreateInfoKHR, whose attachment formats the cache uses to find or
        // build a matching render pass.
        VkGraphicsPipelineCreateInfo createInfo = (VkGraphicsPipelineCreateInfo) (Object) createInfos.get(0);
        long renderingInfo = createInfo.pNext();
        // The pNext chain is cleared so the dynamic-rendering struct is not passed along with a
        // render pass. The pipeline targets subpass 0 of the cached pass.
        createInfo.pNext(0)
            .renderPass(legacy.polydium$renderPassCache().get(VkPipelineRenderingCreateInfoKHR.create(renderingInfo)))
            .subpass(0);
        try {
            return original.call(vkDevice, pipelineCache, createInfos, allocator, pipelines);
        } finally {
            // Restored in finally, so the caller's struct ends up as it was even if creation
            // throws.
            createInfo.pNext(renderingInfo);
        }
    }
}
