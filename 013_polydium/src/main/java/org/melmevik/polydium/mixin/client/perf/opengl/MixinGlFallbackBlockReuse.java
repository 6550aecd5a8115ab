/*
 * Delays the release that the Fallback transient memory hands out on each rotate() by one further
 * rotation. close() runs the release still held before closing the block allocator.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.util.TransientBlockAllocator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Defers the block release issued by {@code rotate()} by one rotation, and runs any still pending
 * release and closes the block allocator on {@code close()}.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlTransientMemory$Fallback")
public abstract class MixinGlFallbackBlockReuse {
    /**
     * Closed here after close() has run, because the wrapped close is not shown releasing it
     * itself.
     */
    @Shadow @Final private TransientBlockAllocator<?> blockAllocator;

    // the release handed over by the previous rotate(), run on the next one
    @Unique private Runnable polydium$pendingRelease;

    @WrapOperation(
        method = "rotate",
        at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V")
    )
    private void polydium$releaseAfterFence(Runnable release, Operation<Void> original) {
        // Example: the first rotate stores R1 and runs nothing. The second runs R1 and stores R2.
        // Each release therefore runs one rotation later than vanilla's.
        Runnable due = this.polydium$pendingRelease;
        this.polydium$pendingRelease = release;
        if (due != null) original.call(due);
    }

    @WrapMethod(method = "close")
    private void polydium$freeAllBlocks(Operation<Void> original) {
        // The vanilla close runs first. The held release then runs before the allocator closes, so
        // it never acts on a closed allocator.
        original.call();
        Runnable pending = this.polydium$pendingRelease;
        this.polydium$pendingRelease = null;
        if (pending != null) pending.run();
        this.blockAllocator.close();
    }
}
