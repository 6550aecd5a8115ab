package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;

import net.caffeinemc.mods.sodium.mixin.core.GlBufferAccessor;

import org.melmevik.polydium.vulkan.VulkanGpuBuffer;
import org.melmevik.polydium.vulkan.sodium.SodiumVulkan;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Sodium asks the section time-info buffer for a GL handle, which a VulkanGpuBuffer does not have.
 * Record the buffer so the Vulkan path can bind it, and hand back 0 as the handle.
 */
@Mixin(value = VulkanGpuBuffer.class, remap = false)
public abstract class MixinVulkanGpuBufferHandle implements GlBufferAccessor {
    @Override
    public int sodium$getHandle() {
        SodiumVulkan.sectionTimeInfo = (GpuBuffer) (Object) this;
        return 0;
    }
}
