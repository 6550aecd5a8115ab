/*
 * Pairs each outermost write-lock acquisition in LambDynLights with a StampedLock write lock. This
 * lets getLightmapWithDynamicLight compute a result without the original locking whenever no write
 * overlapped the read. The redirects apply to every method of the target (method = "*"), so all
 * write paths go through the stamp. The reader falls back to the original method whenever the
 * stamp cannot confirm a write-free read.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.StampedLock;

import net.minecraft.class_1920;
import net.minecraft.class_2338;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets getLightmapWithDynamicLight read the dynamic light level under a
 * StampedLock optimistic read instead of the original lock.
 *
 * Every outermost acquisition of a ReentrantReadWriteLock write lock in the
 * target also takes the stamped write lock, so writes invalidate optimistic
 * reads. On an invalidated stamp, or if the read throws, the original method runs.
 */
@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdynlights/LambDynLights", remap = false)
public abstract class MixinDynamicLightOptimisticRead {
    /**
     * A StampedLock is not reentrant, so nested acquisitions of the original lock are filtered out
     * by hold-count checks before it is touched.
     */
    @Unique private final StampedLock polydium$sourcesStamp = new StampedLock();
    /**
     * Holds the stamp of the held stamped write lock, or 0 when none is held. It is accessed only
     * while the original write lock is held.
     */
    @Unique private long polydium$writeStamp;
    /**
     * Volatile because reader threads check it without any lock. Until a write has been stamped
     * once, readers always take the original path.
     */
    @Unique private volatile boolean polydium$writesStamped;

    @Shadow(remap = false) public abstract double getDynamicLightLevel(class_2338 pos);
    @Shadow(remap = false) public abstract int getLightmapWithDynamicLight(double lightLevel, int lightmap);

    @Redirect(
        method = "*",
        at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/ReentrantReadWriteLock$WriteLock;lock()V"),
        remap = false,
        require = 0
    )
    private void polydium$stampWrite(ReentrantReadWriteLock.WriteLock writeLock) {
        writeLock.lock();
        // A hold count above 1 means a nested acquisition. Taking the stamped write lock again
        // would block the same thread, so the existing stamp is kept.
        if (writeLock.getHoldCount() != 1) return;
        this.polydium$writeStamp = this.polydium$sourcesStamp.writeLock();
        this.polydium$writesStamped = true;
    }

    @Redirect(
        method = "*",
        at = @At(value = "INVOKE", target = "Ljava/util/concurrent/locks/ReentrantReadWriteLock$WriteLock;unlock()V"),
        remap = false,
        require = 0
    )
    private void polydium$unstampWrite(ReentrantReadWriteLock.WriteLock writeLock) {
        final var stamp = this.polydium$writeStamp;
        // Only the outermost release, where the hold count is still 1 before unlocking, frees the
        // stamp. A zero stamp means no stamped write is held.
        if (stamp != 0 && writeLock.getHoldCount() == 1) {
            // The field is cleared before unlockWrite, so it reads 0 whenever no stamp is held.
            this.polydium$writeStamp = 0;
            this.polydium$sourcesStamp.unlockWrite(stamp);
        }
        // The stamp is released while the original lock is still held, so the stamped write period
        // covers the entire original one.
        writeLock.unlock();
    }

    @WrapMethod(
        method = "getLightmapWithDynamicLight(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;I)I",
        remap = false,
        require = 0
    )
    private int polydium$inline$optimisticLightmap(class_1920 level, class_2338 pos, int lightmap, Operation<Integer> original) {
        // If the toggle is off, or no write has been stamped yet, the call goes to the original
        // locked method.
        if (!PolydiumToggles.dynamicLightOptimisticRead || !this.polydium$writesStamped) return original.call(level, pos, lightmap);
        // tryOptimisticRead returns 0 while a stamped write lock is held, meaning a write is in
        // progress.
        final var stamp = this.polydium$sourcesStamp.tryOptimisticRead();
        if (stamp == 0) return original.call(level, pos, lightmap);
        try {
            // This read runs without the original lock and may see a half-finished update. Its
            // value is used only if validate confirms that no write lock was taken since the
            // stamp.
            final var dynamicLevel = this.getDynamicLightLevel(pos);
            if (this.polydium$sourcesStamp.validate(stamp)) {
                return this.getLightmapWithDynamicLight(dynamicLevel, lightmap);
            }
        } catch (RuntimeException ignored) {
            // A concurrent write can make the unlocked read throw. Any RuntimeException is
            // discarded and the original method computes the value.
            return original.call(level, pos, lightmap);
        }
        // Validation failed because a write started after the stamp, so the original method
        // recomputes the value.
        return original.call(level, pos, lightmap);
    }
}
