/*
 * Makes Vulkan the first backend tried when the game is constructed. GUI resizes are forwarded to
 * the active Vulkan device so its surface is reconfigured.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.mojang.blaze3d.systems.GpuBackend;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.VulkanAvailability;
import org.melmevik.polydium.vulkan.EssentialVulkan;
import org.melmevik.polydium.vulkan.VulkanBackend;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class MixinVulkanBackendList {

    /**
     Puts the Vulkan backend first in the backend list, unless the availability probe returns a
     reason not to.
     */
    @ModifyVariable(
            method = "<init>",
            at = @At(value = "STORE", ordinal = 0)
    )
    private GpuBackend[] polydium$tryVulkanFirst(GpuBackend[] backends) {
        // A null probe result means Vulkan is usable. Any other value leaves the list untouched,
        // and no mixins are registered.
        if (VulkanAvailability.probe() != null) return backends;

        // Extra mixins are registered only on the Vulkan path, before the backend instance is
        // created.
        EssentialVulkan.registerMixins();
        // Example: two backends become three, with Vulkan at index 0 and the originals shifted to
        // indices 1 and 2.
        GpuBackend[] withVulkan = new GpuBackend[backends.length + 1];
        withVulkan[0] = new VulkanBackend();
        System.arraycopy(backends, 0, withVulkan, 1, backends.length);
        return withVulkan;
    }

    /**
     * Does nothing when no Vulkan device is active, such as when another backend was chosen.
     */
    @Inject(method = "resizeGui", at = @At("HEAD"))
    private void polydium$invalidateSurface(CallbackInfo ci) {
        if (VulkanDevice.active != null) VulkanDevice.active.markSurfaceResized();
    }
}
