/*
 * Before the join on a sound-channel future in SoundEngine.play, busy-waits for up to 200
 * microseconds for the future to complete. It then always calls the original join, which blocks
 * for whatever time remains. A future that is already done skips the spin entirely.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Spins briefly for a sound channel before joining on it. If the channel future in {@code play} is not
 * done yet, the wrapper busy-waits with {@link Thread#onSpinWait()} for at most
 * {@value #POLYDIUM$MAX_SPIN_NANOS} nanoseconds; already-completed futures cost only the check. The
 * regular {@code join} always runs afterwards.
 */
@Mixin(SoundEngine.class)
public abstract class MixinSoundChannelSpin {

    /**
     * 200,000 ns, or 0.2 ms: the longest the spin loop runs before handing over to join.
     */
    @Unique private static final long POLYDIUM$MAX_SPIN_NANOS = 200_000L;

    @WrapOperation(
        method = "play",
        at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;join()Ljava/lang/Object;")
    )
    private Object polydium$spinForChannel(CompletableFuture<?> channel, Operation<Object> original) {
        if (!channel.isDone()) {
            long deadline = System.nanoTime() + POLYDIUM$MAX_SPIN_NANOS;

            // The deadline is compared as a signed difference so that nanoTime wrap cannot end the
            // loop early or late. The loop exits as soon as the future completes or the deadline
            // passes.
            while (!channel.isDone() && System.nanoTime() - deadline < 0L) {
                Thread.onSpinWait();
            }
        }

        return original.call(channel);
    }
}
