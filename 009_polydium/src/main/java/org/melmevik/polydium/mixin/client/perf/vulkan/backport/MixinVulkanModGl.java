/*
 * Cancels two static methods on optional target classes at their head whenever VulkanActive.active
 * is set, and leaves them to run as usual when it is clear. With require = 0 on both injections, a
 * target that lacks the named method is skipped instead of failing the mixin load.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Not Enough Crashes' GL state reset and Voxy's client init while the Vulkan backend is active.
 */
@Pseudo
@Mixin(targets = {"fudge/notenoughcrashes/utils/GlUtil", "me/cortex/voxy/client/VoxyClient"}, remap = false)
public class MixinVulkanModGl {
    // Cancelling at HEAD skips the whole reset body, and no other part of it runs.
    @Inject(method = "resetState", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$skipGlReset(CallbackInfo ci) {
        if (VulkanActive.active) ci.cancel();
    }

    @Inject(method = "initVoxyClient", at = @At("HEAD"), cancellable = true, require = 0)
    private static void polydium$skipVoxy(CallbackInfo ci) {
        // When the flag is set, the warning is logged on every call and is followed right away by
        // the cancel.
        if (!VulkanActive.active) return;
        LoggerFactory.getLogger("polydium/vulkan").warn("Voxy only renders through OpenGL; disabled while the Vulkan backend is active");
        ci.cancel();
    }
}
