package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.systems.GpuBackend;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.vulkan.EssentialVulkan;
import org.melmevik.polydium.vulkan.VulkanBackend;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Puts the Vulkan backend at the head of the backend list unless the availability
 * probe reports a problem, in which case the list is returned untouched.
 */
@Mixin(Minecraft.class)
public class MixinVulkanBackendList {

    @ModifyVariable(method = "<init>", at = @At(value = "STORE", ordinal = 0))
    private GpuBackend[] polydium$tryVulkanFirst(GpuBackend[] backends) {
        if (VulkanAvailability.probe() != null) {
            return backends;
        }
        // Register the Vulkan mixins before the backend is added.
        EssentialVulkan.registerMixins();
        GpuBackend[] withVulkan = new GpuBackend[backends.length + 1];
        withVulkan[0] = new VulkanBackend();
        System.arraycopy(backends, 0, withVulkan, 1, backends.length);
        return withVulkan;
    }
}
