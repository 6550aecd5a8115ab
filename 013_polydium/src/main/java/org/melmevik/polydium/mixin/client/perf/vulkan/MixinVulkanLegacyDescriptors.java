/*
 * Replaces the push-descriptor call in the render pass's descriptor push with an ordinary
 * descriptor set when the device was created without push descriptors. If the device flag is set,
 * the original call runs unchanged. Otherwise a set is allocated from the encoder for the bound
 * pipeline's layout, and each write is pointed at that set. The writes are then applied with
 * vkUpdateDescriptorSets, and the set is bound with the same bind point, layout and set index the
 * push would have used.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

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

    @WrapOperation(method = "pushDescriptors()V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRPushDescriptor;vkCmdPushDescriptorSetKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;IJILorg/lwjgl/vulkan/VkWriteDescriptorSet$Buffer;)V"))
    private void polydium$bindDescriptorSet(VkCommandBuffer commandBuffer, int bindPoint, long layout, int set, VkWriteDescriptorSet.Buffer writes, Operation<Void> original) {
        if (((VulkanLegacyRendering.Device) this.device).polydium$pushDescriptors()) {
            original.call(commandBuffer, bindPoint, layout, set, writes);
            return;
        }

        // The set is allocated against the current pipeline's set layout, which is the handle of
        // its bind group layout.
        long descriptorSet = ((VulkanLegacyRendering.Encoder) this.encoder).polydium$allocateDescriptorSet(((VulkanLegacyRendering.Pipeline) this.pipeline).polydium$descriptorSetLayout());
        // Push-descriptor writes leave dstSet unused, so each write from position up to limit must
        // be aimed at the new set before the update. Writes outside that window are left
        // untouched.
        for (int i = writes.position(); i < writes.limit(); i++) {
            ((VkWriteDescriptorSet) (Object) writes.get(i)).dstSet(descriptorSet);
        }
        // This writes to the set directly on the host rather than recording into the command
        // buffer. No descriptor copies are passed.
        VK12.vkUpdateDescriptorSets(this.device.vkDevice(), writes, null);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Binds the single set at the set index the push targeted. The stack frame only holds
            // the one-element handle array for the call, and no dynamic offsets are given.
            VK12.vkCmdBindDescriptorSets(commandBuffer, bindPoint, layout, set, stack.longs(descriptorSet), null);
        }
    }
}
