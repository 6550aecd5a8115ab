/*
 * Delays each transient-block release of the OpenGL fallback memory by one rotate. The release
 * that rotate() would run is stored, and the one stored on the previous rotate runs in its place,
 * so a frame's blocks stay held until the next frame's rotate. close() runs the last stored
 * release before freeing the allocator.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.util.TransientBlockAllocator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * GlTransientMemory.Fallback#rotate() runs a release for the frame's blocks.
 * This Mixin defers that release by one rotation, so a frame's blocks are only
 * returned to the allocator on the following rotate.
 *
 * Every other backend is untouched.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlTransientMemory$Fallback")
public abstract class MixinGlFallbackBlockReuse {
    @Shadow @Final private TransientBlockAllocator<?> blockAllocator;

    @Unique private Runnable polydium$pendingRelease;

    @WrapOperation(
        method = "rotate",
        at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V"))
    private void polydium$releaseAfterFence(Runnable release, Operation<Void> original) {
        // Example: the first rotate stores R1 and runs nothing, and the second rotate runs R1 and
        // stores R2. So the very first rotate never releases anything.
        Runnable due = polydium$pendingRelease;
        polydium$pendingRelease = release; // this frame's release, run on the next rotate.
        if (due != null)
            original.call(due);
    }

    // After closing, run any deferred release and free all blocks.
    @WrapMethod(method = "close")
    private void polydium$freeAllBlocks(Operation<Void> original) {
        original.call();

        Runnable pending = polydium$pendingRelease;
        polydium$pendingRelease = null;
        if (pending != null)
            pending.run();

        // The allocator is closed only after the pending release, so those blocks go back to it
        // before it is freed.
        this.blockAllocator.close();
    }
}
