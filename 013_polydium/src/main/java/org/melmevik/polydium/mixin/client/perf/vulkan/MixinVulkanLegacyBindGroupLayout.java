/*
 * Removes the descriptor set layout creation flags whenever the device does not report
 * push-descriptor support. MixinVulkanDescriptorWrite checks the same device flag before pushing,
 * so layouts keep their flags exactly when pushes can use them.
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
    @WrapOperation(method = "create", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;flags(I)Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;"))
    private static VkDescriptorSetLayoutCreateInfo polydium$plainSetLayout(final VkDescriptorSetLayoutCreateInfo instance, final int flags, final Operation<VkDescriptorSetLayoutCreateInfo> original, @Local(argsOnly = true) final VulkanDevice device) {
        // Flags are passed through unchanged when push descriptors are supported and replaced by 0
        // otherwise.
        return original.call(instance, ((VulkanLegacyRendering.Device) device).polydium$pushDescriptors() ? flags : 0);
    }
}
