package org.melmevik.polydium.mixin.client.perf.vulkan;

import org.melmevik.polydium.client.perf.PresentThread;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Waits for the present thread before Skia submits work. {@code require = 0} tolerates Skia
 * builds without these methods.
 */
@Pseudo
@Mixin(targets = {"org.jetbrains.skia.DirectContext", "org.jetbrains.skia.Surface"}, remap = false)
public abstract class MixinSkiaPresentDrain {
    @Inject(method = {"submit", "flushAndSubmit"}, at = @At("HEAD"), remap = false, require = 0)
    private void polydium$drainPresentThread(CallbackInfo callback) {
        PresentThread.await();
    }
}
