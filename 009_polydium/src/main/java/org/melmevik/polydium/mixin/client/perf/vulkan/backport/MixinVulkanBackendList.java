/*
 * On class_310 construction, puts a VulkanBackend in front of the backend array and registers
 * EssentialVulkan's mixins. This is skipped when VulkanAvailability.probe() returns non-null. On
 * resizeGui, it marks the active VulkanDevice's surface as resized.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import net.minecraft.class_310;

import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.vulkan.EssentialVulkan;
import org.melmevik.polydium.vulkan.VulkanBackend;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.compat.GpuBackend;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class MixinVulkanBackendList {
    /**
     * ordinal = 0 targets the first store into a GpuBackend[] local in the constructor.
     */
    @ModifyVariable(method = "<init>", at = @At(value = "STORE", ordinal = 0))
    private GpuBackend[] polydium$tryVulkanFirst(GpuBackend[] backends) {
        // A non-null probe result leaves the array unchanged, and no Vulkan mixins are registered.
        if (VulkanAvailability.probe() != null) {
            return backends;
        }
        EssentialVulkan.registerMixins();
        // For example, [A, B] becomes [VulkanBackend, A, B], so Vulkan is listed before every
        // original backend.
        GpuBackend[] withVulkan = new GpuBackend[backends.length + 1];
        withVulkan[0] = new VulkanBackend();
        System.arraycopy(backends, 0, withVulkan, 1, backends.length);
        return withVulkan;
    }

    /**
     * Marks the active Vulkan device's surface as resized whenever the GUI is resized.
     */
    @Inject(method = "resizeGui", at = @At("HEAD"))
    private void polydium$invalidateSurface(CallbackInfo ci) {
        // Reads the static once into a local, so the null check and the call use the same device.
        VulkanDevice device;
        if ((device = VulkanDevice.active) != null) device.markSurfaceResized();
    }
}
