/*
 * Brackets class_2966.method_12851 with two injections that drive BlockStateCacheBatch. The first
 * sets collecting to true at the PUTSTATIC to field_13357. The second calls buildAll right after
 * the call to class_2358.method_10199. The method_26200 calls that MixinBlocksParallelCache defers
 * in between are therefore handled in one batch. The collecting flag is not reset here.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2966;

import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.client.perf.BlockStateCacheBatch;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Turns the block states' {@code method_26200} calls during
 * {@code class_2966#method_12851} into one batch: collecting starts when the bootstrap
 * flag is set, and {@link BlockStateCacheBatch} builds everything collected right after
 * {@code class_2358#method_10199}.
 */
@Mixin(class_2966.class)
public abstract class MixinBootstrapParallelCache {
    /** Starts collecting when the bootstrap flag is written. */
    @Inject(
            method = "method_12851",
            at = @At(value = "FIELD",
                    target = "Lnet/minecraft/class_2966;field_13357:Z",
                    opcode = Opcodes.PUTSTATIC)
    )
    private static void polydium$startCollecting(CallbackInfo ci) {
        // Fires just before field_13357 is written. From this point on, with the toggle enabled,
        // method_26200 calls in class_2246's initializer go to defer instead of running.
        BlockStateCacheBatch.collecting = true;
    }

    /** Builds the collected caches once {@code class_2358#method_10199} has returned. */
    @Inject(
            method = "method_12851",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2358;method_10199()V", shift = At.Shift.AFTER)
    )
    private static void polydium$buildCachesInParallel(CallbackInfo ci) {
        // The AFTER shift places this once method_10199 has returned, so states deferred before or
        // during that call are included in the build.
        BlockStateCacheBatch.buildAll();
    }
}
