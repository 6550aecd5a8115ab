/*
 * Turns flushMappedBufferRange into a no-op on both the core and the emulated direct-state-access
 * paths.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips explicit flushes of mapped buffer ranges; write maps no longer request
 * {@code MAP_FLUSH_EXPLICIT} (see {@link MixinGlBufferMapFlags}).
 */
@Mixin(targets = {
        "com.mojang.blaze3d.opengl.DirectStateAccess$Core",
        "com.mojang.blaze3d.opengl.DirectStateAccess$Emulated",
})
public abstract class MixinGlBufferNoUnmapFlush {
    @Inject(method = "flushMappedBufferRange", at = @At("HEAD"), cancellable = true)
    private void polydium$skipFlush(int target, long offset, long length, int mask, CallbackInfo ci) {
        // The call is cancelled at HEAD whatever its target, range or mask, so no flush ever
        // reaches GL through these methods.
        ci.cancel();
    }
}
