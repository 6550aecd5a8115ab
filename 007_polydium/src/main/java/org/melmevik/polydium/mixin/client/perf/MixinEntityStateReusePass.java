/*
 * Calls EntityStateReuse.begin when LevelExtractor.extractVisibleEntities starts and
 * EntityStateReuse.end as it returns, so each entity extraction pass runs between one begin and
 * one end.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.extract.LevelExtractor;

import org.melmevik.polydium.client.perf.EntityStateReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets {@code extractVisibleEntities} with {@link EntityStateReuse#begin()} and {@link EntityStateReuse#end()}. */
@Mixin(LevelExtractor.class)
public class MixinEntityStateReusePass {

    @Inject(method = "extractVisibleEntities", at = @At("HEAD"))
    private void polydium$beginStateReuse(CallbackInfo ci) {
        EntityStateReuse.begin();
    }

    /**
     * RETURN matches every return instruction in the method, so end runs on each normal exit path
     * and not only the last one.
     */
    @Inject(method = "extractVisibleEntities", at = @At("RETURN"))
    private void polydium$endStateReuse(CallbackInfo ci) {
        EntityStateReuse.end();
    }
}
