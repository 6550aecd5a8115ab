/*
 * Mixin accessor interface on VulkanQueryPool for reading its raw query pool handle and its owning
 * device.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanQueryPool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes a {@link VulkanQueryPool}'s raw {@code vkQueryPool} handle and owning
 * {@code device}.
 */
@Mixin(VulkanQueryPool.class)
public interface VulkanQueryPoolAccessor {
    @Invoker("vkQueryPool")
    long polydium$vkQueryPool();

    @Accessor("device")
    VulkanDevice polydium$device();
}
