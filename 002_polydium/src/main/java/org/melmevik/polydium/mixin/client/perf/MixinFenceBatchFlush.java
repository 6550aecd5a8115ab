/*
 * Calls FenceBatcher.flush at the head of RenderSystem.flipFrame, so batched fences are flushed
 * once per frame before the frame flip runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import org.melmevik.polydium.client.perf.FenceBatcher;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Flushes the fence batch for the frame that just ended. */
@Mixin(RenderSystem.class)
public abstract class MixinFenceBatchFlush {
    @Inject(method = "flipFrame", at = @At("HEAD"))
    private static void polydium$flushFences(CallbackInfo ci) {
        FenceBatcher.flush();
    }
}
