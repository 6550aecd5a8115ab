/*
 * Replaces the staging buffer that Sodium's RenderRegionManager creates: while VulkanActive.active
 * is set, createStagingBuffer returns a new VkStagingBuffer instead of running the original
 * factory.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.client.gl.arena.staging.StagingBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegionManager;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.sodium.VkStagingBuffer;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = RenderRegionManager.class, remap = false)
public class MixinVulkanStagingBuffer {
    @WrapMethod(method = "createStagingBuffer")
    private static StagingBuffer polydium$vulkanStaging(CommandList commandList, Operation<StagingBuffer> original) {
        // The command list reaches only the original method; the Vulkan buffer is built without
        // it.
        return VulkanActive.active ? new VkStagingBuffer() : original.call(commandList);
    }
}
