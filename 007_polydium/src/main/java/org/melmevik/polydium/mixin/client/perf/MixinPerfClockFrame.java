/*
 * Advances the shared PerfClock.frame counter once per GameRenderer.render call, at its start, so
 * anything compared against it during that render sees the new frame number.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stamps the frame the once-per-frame caches belong to, advancing at the start of every
 * GameRenderer.render call.
 */
@Mixin(GameRenderer.class)
public class MixinPerfClockFrame {

    @Inject(method = "render", at = @At("HEAD"))
    private void polydium$advancePerfFrame(CallbackInfo ci) {
        // A plain unsynchronised increment of static state.
        PerfClock.frame++;
    }
}
