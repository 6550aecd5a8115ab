/*
 * Adapts pipeline compilation for devices that lack push descriptors or dynamic rendering, and
 * exposes each pipeline's descriptor set layout for descriptor set allocation. Without push
 * descriptors the set layout is created with flags 0. Without dynamic rendering, pipeline creation
 * takes a render pass from the device cache in place of the rendering info. The pNext chain is
 * then restored after the call.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanRenderPipeline.class)
public abstract class MixinVulkanLegacyPipeline implements VulkanLegacyRendering.Pipeline {
    @Shadow @Final private long descriptorSetLayout;

    @Override
    public long polydium$descriptorSetLayout() {
        return this.descriptorSetLayout;
    }

    @WrapOperation(method = "compile", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;flags(I)Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;"))
    private static VkDescriptorSetLayoutCreateInfo polydium$plainSetLayout(VkDescriptorSetLayoutCreateInfo createInfo, int flags, Operation<VkDescriptorSetLayoutCreateInfo> original, @Local(argsOnly = true) VulkanDevice device) {
        // For example, requested flags stay as they are with push descriptors, and become 0
        // without them, so the layout can be used for sets allocated from a pool.
        return original.call(createInfo, ((VulkanLegacyRendering.Device) device).polydium$pushDescriptors() ? flags : 0);
    }

    @WrapOperation(
        method = "compile",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/vulkan/VK12;vkCreateGraphicsPipelines(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkGraphicsPipelineCreateInfo$Buffer;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"
        ),
        require = 2, allow = 2 // exactly two call sites
    )
    private static int polydium$useRenderPass(VkDevice device, long cache, VkGraphicsPipelineCreateInfo.Buffer createInfos, VkAllocationCallbacks allocator, LongBuffer pipelines, Operation<Integer> original, @Local(argsOnly = true) VulkanDevice vulkanDevice) {
        VulkanLegacyRendering.Device legacy = (VulkanLegacyRendering.Device) vulkanDevice;
        if (legacy.polydium$dynamicRendering()) {
            return original.call(device, cache, createInfos, allocator, pipelines);
        }

        // only the first create info is patched
        VkGraphicsPipelineCreateInfo createInfo = createInfos.get(0);
        // The chain head is read as a raw address and wrapped as VkPipelineRenderingCreateInfoKHR,
        // which becomes the cache key for the matching render pass.
        long renderingInfo = createInfo.pNext();
        // The rendering info is detached and a cached render pass with subpass 0 takes its place,
        // so the pipeline is built against a render pass.
        createInfo.pNext(0L)
            .renderPass(legacy.polydium$renderPassCache().get(VkPipelineRenderingCreateInfoKHR.create(renderingInfo)))
            .subpass(0);
        try {
            return original.call(device, cache, createInfos, allocator, pipelines);
        } finally {
            // Restored in finally, even when creation throws, so the caller's create info keeps
            // its original pNext chain.
            createInfo.pNext(renderingInfo);
        }
    }
}
