/*
 * Extends close() on GlTransientMemory's Fallback so the shadowed block allocator is closed as
 * well. The original call comes first, so it still runs against an open allocator. If the original
 * throws, blockAllocator.close() is never reached.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.util.TransientBlockAllocator;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

// Closes the block allocator after the original close() has run.
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlTransientMemory$Fallback")
public abstract class MixinGlFallbackCloseFree {
    @Shadow
    @Final
    private TransientBlockAllocator<?> blockAllocator;

    @WrapMethod(method = "close")
    private void polydium$freeAllBlocks(Operation<Void> original) {
        original.call();
        blockAllocator.close();
    }
}
