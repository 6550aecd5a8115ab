/*
 * Replaces vkCmdPushDescriptorSetKHR in pushDescriptors with allocated descriptor sets when the
 * device lacks push descriptors. In that case a set is allocated from the encoder's descriptor
 * pools using the current pipeline's set layout. Every write is then pointed at that set, applied
 * with vkUpdateDescriptorSets, and the set is bound at the same bind point, layout and set index
 * the push call would have used.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPipeline;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanLegacyDescriptors {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private VulkanCommandEncoder encoder;
    @Shadow protected VulkanRenderPipeline pipeline;

    @WrapOperation(method = "pushDescriptors()V", at = @At(value = "INVOKE", target =
        "Lorg/lwjgl/vulkan/KHRPushDescriptor;vkCmdPushDescriptorSetKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;IJILorg/lwjgl/vulkan/VkWriteDescriptorSet$Buffer;)V"))
    private void polydium$bindDescriptorSet(VkCommandBuffer commandBuffer, int pipelineBindPoint, long layout, int set, VkWriteDescriptorSet.Buffer descriptorWrites, Operation<Void> original) {
        // The flag comes from the device's enabled extensions and is set once, when the device is
        // built.
        if (((VulkanLegacyRendering.Device) this.device).polydium$pushDescriptors()) {
            original.call(commandBuffer, pipelineBindPoint, layout, set, descriptorWrites);
            return;
        }

        long descriptorSet = ((VulkanLegacyRendering.Encoder) this.encoder)
            .polydium$allocateDescriptorSet(((VulkanLegacyRendering.Pipeline) this.pipeline).polydium$descriptorSetLayout());

        // position to limit are exactly the writes the push call would have consumed, and each one
        // is aimed at the new set in place of the pushed target.
        for (int i = descriptorWrites.position(); i < descriptorWrites.limit(); i++) {
            descriptorWrites.get(i).dstSet(descriptorSet);
        }
        // The writes are applied on the host before the bind is recorded; null means no descriptor
        // copies.
        VK12.vkUpdateDescriptorSets(this.device.vkDevice(), descriptorWrites, null);

        // The one-element handle array lives on the stack only for the bind call; null means no
        // dynamic offsets.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VK12.vkCmdBindDescriptorSets(commandBuffer, pipelineBindPoint, layout, set, stack.longs(descriptorSet), null);
        }
    }
}
