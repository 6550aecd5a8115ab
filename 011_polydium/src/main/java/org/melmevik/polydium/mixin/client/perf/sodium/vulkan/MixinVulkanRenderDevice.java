package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.gl.device.GLRenderDevice;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.sodium.VkCommandList;
import org.spongepowered.asm.mixin.Mixin;

/** On a Vulkan context, command lists are handed out as {@link VkCommandList} instead of the GL ones. */
@Mixin(value = GLRenderDevice.class, remap = false)
public class MixinVulkanRenderDevice {

    @WrapMethod(method = "createCommandList")
    private CommandList polydium$vulkanCommandList(final Operation<CommandList> original) {
        return VulkanActive.active ? VkCommandList.INSTANCE : original.call();
    }
}
