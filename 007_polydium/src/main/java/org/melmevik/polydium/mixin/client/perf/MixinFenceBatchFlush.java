package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import org.melmevik.polydium.client.perf.FenceBatcher;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flushes the pending fence batch at the start of every frame flip
 * (see {@link FenceBatcher}).
 */
@Mixin(RenderSystem.class)
public abstract class MixinFenceBatchFlush {

    @Inject(method = "flipFrame", at = @At("HEAD"))
    private static void polydium$flushFences(CallbackInfo ci) {
        FenceBatcher.flush();
    }
}
