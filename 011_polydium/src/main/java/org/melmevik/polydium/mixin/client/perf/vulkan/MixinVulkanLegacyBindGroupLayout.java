/*
 * Changes descriptor-set layout creation for bind group layouts so that the flags chosen by create
 * reach the create info only on devices that report push descriptors. On other devices the flags
 * argument is replaced by zero. The device comes from the create method's own arguments.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(VulkanBindGroupLayout.class)
public abstract class MixinVulkanLegacyBindGroupLayout {

    // Keeps the layout flags only when the device uses push descriptors;
    // otherwise the descriptor-set layout is created without flags.
    @WrapOperation(method = "create",
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;"
                    + "flags(I)Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;"))
    private static VkDescriptorSetLayoutCreateInfo polydium$plainSetLayout(final VkDescriptorSetLayoutCreateInfo createInfo,
            final int flags, final Operation<VkDescriptorSetLayoutCreateInfo> original,
            @Local(argsOnly = true) final VulkanDevice device) {
        // The cast requires that every VulkanDevice passed to create also implements
        // VulkanLegacyRendering.Device; any other device throws a ClassCastException here.
        return original.call(createInfo,
                ((VulkanLegacyRendering.Device) device).polydium$pushDescriptors() ? flags : 0);
    }
}
