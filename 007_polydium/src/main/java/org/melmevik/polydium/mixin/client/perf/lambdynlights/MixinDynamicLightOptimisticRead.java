/*
 * Lets LambDynLights' dynamic light lookup run without its read lock. A StampedLock tracks the
 * times when the mod's ReentrantReadWriteLock write lock is held. The two redirects sit around
 * every WriteLock.lock() and unlock() call in the target class, so the outermost acquisition of
 * that write lock also holds the stamped write lock. The wrapped getLightmapWithDynamicLight reads
 * the light level under an optimistic stamp and validates it afterwards. If the stamp fails or the
 * read throws, it runs the unwrapped method instead. The fast path stays off until the first
 * redirected write has set polydium$writesStamped.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.StampedLock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndLightGetter;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "dev.lambdaurora.lambdynlights.LambDynLights", remap = false)
public abstract class MixinDynamicLightOptimisticRead {
    /**
     * Holds its write lock for exactly as long as the outermost mod write lock is held, so
     * validate() fails whenever a write overlapped an optimistic read.
     */
    @Unique
    private final StampedLock polydium$sourcesStamp = new StampedLock();
    /**
     * Stamp of the currently held stamped write lock, or 0 when none is held; only the thread
     * owning the mod write lock touches it.
     */
    @Unique
    private long polydium$writeStamp;
    /**
     * Volatile so reader threads see it, and never cleared in this class; it only proves that the
     * redirect has run at least once.
     */
    @Unique
    private volatile boolean polydium$writesStamped;

    @Shadow(remap = false)
    public abstract double getDynamicLightLevel(BlockPos pos);

    @Shadow(remap = false)
    public abstract int getLightmapWithDynamicLight(double dynamicLightLevel, int packedLightCoords);

    @Redirect(
            method = "*",
            at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/ReentrantReadWriteLock$WriteLock;lock()V"),
            require = 0,
            remap = false
    )
    private void polydium$stampWrite(ReentrantReadWriteLock.WriteLock lock) {
        // The real lock is taken first, so only its owner can reach the stamped write lock and
        // getHoldCount() reflects this acquisition.
        lock.lock();
        // StampedLock is not reentrant, so only the outermost acquisition takes it; a nested
        // lock() gives a hold count of 2 and skips this step.
        if (lock.getHoldCount() == 1) {
            polydium$writeStamp = polydium$sourcesStamp.writeLock();
            polydium$writesStamped = true;
        }
    }

    @Redirect(
            method = "*",
            at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/ReentrantReadWriteLock$WriteLock;unlock()V"),
            require = 0,
            remap = false
    )
    private void polydium$unstampWrite(ReentrantReadWriteLock.WriteLock lock) {
        // The stamp is read while the mod write lock is still held.
        var stamp = polydium$writeStamp;
        // A hold count of 1 means this unlock ends the outermost hold, matching the acquire side;
        // a zero stamp means no stamped write is held to release.
        if (stamp != 0L && lock.getHoldCount() == 1) {
            polydium$writeStamp = 0L;
            polydium$sourcesStamp.unlockWrite(stamp);
        }
        // The mod lock is released last, so the stamped write never outlives it.
        lock.unlock();
    }

    @WrapMethod(
            method = "getLightmapWithDynamicLight(Lnet/minecraft/world/level/BlockAndLightGetter;Lnet/minecraft/core/BlockPos;I)I",
            require = 0,
            remap = false
    )
    private int polydium$inline$optimisticLightmap(
            BlockAndLightGetter level,
            BlockPos pos,
            int lightmap,
            Operation<Integer> original
    ) {
        if (PolydiumToggles.dynamicLightOptimisticRead && polydium$writesStamped) {
            // Returns 0 if a write is held at this moment, which sends the call straight to the
            // fallback.
            var stamp = polydium$sourcesStamp.tryOptimisticRead();
            if (stamp != 0L) {
                try {
                    // This read is unsynchronised and may see half-updated sources, which is why
                    // its result is used only after validation.
                    var dynamicLevel = getDynamicLightLevel(pos);
                    // Passes only if no stamped write lock was taken since the stamp was issued,
                    // so dynamicLevel came from a consistent state.
                    if (polydium$sourcesStamp.validate(stamp)) {
                        return getLightmapWithDynamicLight(dynamicLevel, lightmap);
                    }
                } catch (RuntimeException ignored) {
                    // A concurrent write may break the unlocked read; fall back to the original path.
                }
            }
        }

        // Fallback for a disabled toggle, no writes seen yet, a failed stamp or validation, or an
        // exception.
        return original.call(level, pos, lightmap);
    }
}
