/*
 * Copies the device's vendor, renderer name, driver string and maximum texture size into RawGl at
 * the end of the VulkanDevice constructor, when getDeviceInfo can answer.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import org.melmevik.polydium.client.perf.RawGl;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Installs the Vulkan device's vendor, renderer, driver info and maximum texture size into
 * {@link RawGl} once the device is created.
 */
@Mixin(VulkanDevice.class)
public abstract class MixinVulkanRawGl {

    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$stubRawGl(final CallbackInfo ci) {
        // The double cast turns the mixin instance into the target type so its public getter can
        // be called.
        final DeviceInfo info = ((VulkanDevice) (Object) this).getDeviceInfo();
        RawGl.install(info.vendorName(), info.name(), info.driverInfo(), info.limits().maxTextureSize());
    }
}
