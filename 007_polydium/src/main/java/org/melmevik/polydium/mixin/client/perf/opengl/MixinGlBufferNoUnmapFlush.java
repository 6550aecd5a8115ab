/*
 * Ends the mapped-range flush at method entry in the Core and Emulated direct-state-access
 * classes, so the handle, offset, length and usage arguments are ignored.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips every {@code flushMappedBufferRange} call of both direct-state-access backends.
 */
@Mixin(targets = {
    "com.mojang.blaze3d.opengl.DirectStateAccess$Core",
    "com.mojang.blaze3d.opengl.DirectStateAccess$Emulated"
})
public abstract class MixinGlBufferNoUnmapFlush {
    // Setting cancellable = true lets ci.cancel() below return from the target before its body
    // runs.
    @Inject(method = "flushMappedBufferRange", at = @At("HEAD"), cancellable = true)
    private void polydium$skipFlush(final int handle, final long offset, final long length, final int usage, final CallbackInfo ci) {
        // Callers see a normal void return, with nothing of the original body executed.
        ci.cancel();
    }
}
