/*
 * Puts a VulkanBackend at the front of the GpuBackend array that class_310's constructor stores
 * first, so Vulkan is tried before the existing backends.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.class_310;

import org.melmevik.polydium.vulkan.EssentialVulkan;
import org.melmevik.polydium.vulkan.VulkanBackend;
import org.melmevik.polydium.vulkan.compat.GpuBackend;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_310.class)
public class MixinVulkanBackendList {

    @ModifyVariable(method = "<init>", at = @At(value = "STORE", ordinal = 0))
    private GpuBackend[] polydium$tryVulkanFirst(GpuBackend[] backends) {
        // A non-null result is the reason Vulkan is unavailable, and in that case the array is
        // returned untouched.
        if (VulkanBackend.checkBackendAvailable() != null) return backends;
        // Vulkan mixins are registered before the backend is added.
        EssentialVulkan.registerMixins();
        GpuBackend[] withVulkan = new GpuBackend[backends.length + 1];
        withVulkan[0] = new VulkanBackend();
        // Originals shift up by one, so two backends become three, now at indices 1 and 2.
        System.arraycopy(backends, 0, withVulkan, 1, backends.length);
        return withVulkan;
    }
}
