/*
 * Calls ImmediateDrawRing.endFrame at the start of every RenderSystem.flipFrame, giving the ring
 * one frame boundary per flipped frame.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.systems.RenderSystem;

import org.melmevik.polydium.client.perf.ImmediateDrawRing;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSystem.class)
public abstract class MixinImmediateDrawRingFrame {
    /**
     * An order of 900 places this injector relative to others in flipFrame, whose default order is
     * 1000.
     */
    @Inject(method = "flipFrame", at = @At("HEAD"), order = 900)
    private static void polydium$endImmediateFrame(CallbackInfo ci) {
        ImmediateDrawRing.endFrame();
    }
}
