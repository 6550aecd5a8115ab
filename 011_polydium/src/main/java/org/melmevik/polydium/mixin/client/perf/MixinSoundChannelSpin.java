/*
 * Before play() blocks in join on the channel future, busy-waits for up to 200 µs for the future
 * to complete. The original join always runs afterwards, and it returns at once if the future
 * finished during the spin.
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
 * Spins for up to 200 microseconds waiting for the channel in play()
 * before falling back to the blocking join.
 */
@Mixin(SoundEngine.class)
public abstract class MixinSoundChannelSpin {
    @Unique
    private static final long POLYDIUM$MAX_SPIN_NANOS = 200_000L;

    @WrapOperation(
        method = "play",
        at = @At(value = "INVOKE", target = "Ljava/util/concurrent/CompletableFuture;join()Ljava/lang/Object;")
    )
    private Object polydium$spinForChannel(final CompletableFuture<?> channel, final Operation<Object> original) {
        if (!channel.isDone()) {
            final long deadline = System.nanoTime() + POLYDIUM$MAX_SPIN_NANOS;
            // The deadline test subtracts instead of comparing directly, so it stays correct if
            // System.nanoTime wraps around.
            while (!channel.isDone() && System.nanoTime() - deadline < 0L) {
                Thread.onSpinWait();
            }
        }
        return original.call(channel);
    }
}
