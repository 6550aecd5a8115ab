/*
 * Cancels the indirect context's rotate call whenever currentOffset is zero.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips rotating the indirect ring when nothing has been written at the current offset.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gpu.device.context.VKIndirectContext", remap = false)
public abstract class MixinIndirectRingRotate {
    @Shadow
    private int currentOffset;

    @Inject(method = "rotate", at = @At("HEAD"), cancellable = true)
    private void polydium$skipUnusedRotate(CallbackInfo ci) {
        // Checked at HEAD, so the whole rotate body is skipped, including any state it would
        // change; any non-zero offset runs it unchanged.
        if (currentOffset == 0) ci.cancel();
    }
}
