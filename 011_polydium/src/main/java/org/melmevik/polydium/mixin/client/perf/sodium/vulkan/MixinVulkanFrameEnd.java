/*
 * After class_761's method_71118 returns, calls SodiumVulkan.endFrame, but only while
 * VulkanActive.active is set.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import net.minecraft.class_761;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.sodium.SodiumVulkan;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rotates the Vulkan draw context at the end-of-frame mark. */
@Mixin(class_761.class)
public class MixinVulkanFrameEnd {

    @Inject(method = "method_71118", at = @At("RETURN"))
    private void polydium$rotateDrawContext(final CallbackInfo ci) {
        // Because this runs at RETURN, the draw context rotates only after the original method has
        // finished its own work.
        if (VulkanActive.active) SodiumVulkan.endFrame();
    }
}
