/*
 * When Vulkan is active, sets requiresFlush on every new GlBufferStreamer so its initial contents
 * are uploaded.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On Vulkan, marks every newly created buffer streamer as needing a flush, so its initial contents are uploaded.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.buffer.GlBufferStreamer", remap = false)
public class MixinVulkanSodium08ChunkFades {

    @Shadow
    private boolean requiresFlush;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$uploadInitialFades(final CallbackInfo ci) {
        // Injected at RETURN so the constructor's own assignment of requiresFlush has already run
        // and cannot overwrite it; under OpenGL the constructor's value stays.
        if (VulkanActive.active) this.requiresFlush = true;
    }

}
