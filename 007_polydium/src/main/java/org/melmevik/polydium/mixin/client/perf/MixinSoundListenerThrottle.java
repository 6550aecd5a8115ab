/*
 * Decides, for each SoundEngineExecutor.execute call in updateSource, whether the listener task is
 * submitted. The engine stores the last submitted ListenerTransform and the nanoTime it was sent.
 * A task is dropped if its transform equals the stored one, or if it arrives within 5 ms of the
 * last send. Disabling the toggle, loadLibrary and stopAll clear the stored transform, so the next
 * call goes through.
 */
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
 * Throttles the sound engine's listener update. {@code updateSource} hands a task carrying a
 * {@link ListenerTransform} to the sound executor; while the throttle is enabled, that task is skipped
 * when position, forward and up equal the last transform sent.
 *
 * <p>A changed transform is otherwise deferred until at least {@value #POLYDIUM$MIN_INTERVAL_NANOS}ns
 * have passed since the last one sent, so a changing camera reaches the sound thread at most at 200Hz.
 * The first update after a reset is always sent.
 *
 * <p>{@code loadLibrary}, {@code stopAll} and disabling the toggle reset the throttle, so the next
 * update is sent.
 */
@Mixin(SoundEngine.class)
public class MixinSoundListenerThrottle {

    /**
     * 5 ms, which allows at most 200 submissions per second.
     */
    @Unique private static final long POLYDIUM$MIN_INTERVAL_NANOS = 5_000_000L;

    /**
     * Null means nothing has been sent since the last reset; both checks below treat null as a
     * reason to send.
     */
    @Unique private ListenerTransform polydium$sentTransform;
    /**
     * Read only while the stored transform is non-null, so its value before the first send never
     * matters.
     */
    @Unique private long polydium$sentNanos;

    @WrapOperation(
        method = "updateSource",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/SoundEngineExecutor;execute(Ljava/lang/Runnable;)V"
        )
    )
    private void polydium$throttleListener(
        SoundEngineExecutor executor,
        Runnable task,
        Operation<Void> original,

        @Local ListenerTransform transform
    ) {
        if (!PolydiumToggles.soundListenerThrottle) {
            // Clearing here means that re-enabling the toggle starts with an unconditional send
            // rather than a comparison against an old transform.
            polydium$sentTransform = null;
            original.call(executor, task);
            return;
        }

        ListenerTransform sent = polydium$sentTransform;

        // Equal position, forward and up mean the sound thread already has this listener, so the
        // task is dropped and the timestamp is left unchanged.
        if (sent != null && transform.position().equals(sent.position())
                && transform.forward().equals(sent.forward())
                && transform.up().equals(sent.up())) {
            return;
        }

        long now = System.nanoTime();

        // Example: with the last send at t=10ms, a changed transform at t=13ms gives 3ms < 5ms and
        // its task is dropped rather than queued; a changed transform at t=16ms is sent.
        if (sent != null && now - polydium$sentNanos < POLYDIUM$MIN_INTERVAL_NANOS) {
            return;
        }

        // State is recorded only after the original execute returns, so if execute throws, the
        // next call still compares against the previous send.
        original.call(executor, task);
        polydium$sentTransform = transform;
        polydium$sentNanos = now;
    }

    @Inject(method = { "loadLibrary", "stopAll" }, at = @At("HEAD"))
    private void polydium$forgetSentListener(CallbackInfo ci) {
        // Only the transform is cleared; the timestamp can stay as it is because a null transform
        // skips the interval check.
        polydium$sentTransform = null;
    }
}
