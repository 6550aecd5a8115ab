/*
 * Hooks the end of every GlBufferStreamer constructor. VulkanActive.active is read once per
 * construction, so a streamer built while the flag is off keeps whatever requiresFlush value its
 * constructor left.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When Vulkan is active, marks a newly constructed {@code GlBufferStreamer} as requiring a flush, so that its
 * initial contents are uploaded.
 */
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gl/buffer/GlBufferStreamer", remap = false)
public class MixinVulkanSodium08ChunkFades {
    @Shadow
    private boolean requiresFlush;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$uploadInitialFades(CallbackInfo ci) {
        if (VulkanActive.active) {
            requiresFlush = true;
        }
    }
}
