package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.audio.ListenerTransform;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips listener updates for a transform that was already sent, and sends
 * at most one update every 5 ms. Behind PolydiumToggles.soundListenerThrottle.
 */
@Mixin(SoundEngine.class)
public class MixinSoundListenerThrottle {
    @Unique
    private static final long POLYDIUM$MIN_INTERVAL_NANOS = 5_000_000L;

    @Unique
    private ListenerTransform polydium$sentTransform;
    @Unique
    private long polydium$sentNanos;

    @WrapOperation(
        method = "updateSource",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundEngineExecutor;execute(Ljava/lang/Runnable;)V")
    )
    private void polydium$throttleListener(
        final SoundEngineExecutor executor,
        final Runnable task,
        final Operation<Void> original,
        @Local final ListenerTransform transform) {
        // Toggle off: invalidate so a flip back on never skips against a
        // transform never sent.
        if (!PolydiumToggles.soundListenerThrottle) {
            polydium$sentTransform = null;
            original.call(executor, task);
            return;
        }

        final ListenerTransform sent = polydium$sentTransform;
        if (sent != null
            && transform.position().equals(sent.position())
            && transform.forward().equals(sent.forward())
            && transform.up().equals(sent.up())) {
            return;
        }

        final long now = System.nanoTime();
        if (sent != null && now - polydium$sentNanos < POLYDIUM$MIN_INTERVAL_NANOS) {
            return;
        }
        original.call(executor, task);
        polydium$sentTransform = transform;
        polydium$sentNanos = now;
    }

    /** Forgets the sent transform when the library loads or all sounds
     *  stop, so the next update always goes through. */
    @Inject(method = { "loadLibrary", "stopAll" }, at = @At("HEAD"))
    private void polydium$forgetSentListener(final CallbackInfo ci) {
        polydium$sentTransform = null;
    }
}
