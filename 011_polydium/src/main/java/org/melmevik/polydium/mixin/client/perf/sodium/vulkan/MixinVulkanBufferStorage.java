/*
 * While VulkanActive.active is set, Sodium's pickBest returns BufferStorageFunctions.NONE and
 * never inspects the device. Otherwise the original pick runs unchanged.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.client.gl.device.RenderDevice;
import net.caffeinemc.mods.sodium.client.gl.functions.BufferStorageFunctions;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Under a Vulkan context {@link BufferStorageFunctions#NONE} is returned directly instead of
 * running Sodium's capability pick.
 */
@Mixin(value = BufferStorageFunctions.class, remap = false)
public class MixinVulkanBufferStorage {

    @WrapMethod(method = "pickBest")
    private static BufferStorageFunctions polydium$noGlCaps(final RenderDevice device,
                                                            final Operation<BufferStorageFunctions> original) {
        // The flag is read on every call, and when it is false the same device is passed straight
        // to the original method.
        return VulkanActive.active ? BufferStorageFunctions.NONE : original.call(device);
    }
}
