package org.melmevik.polydium.mixin.client.perf.overflow;

import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks the next defer for Overflow Animations' blue void when its
 * <code>legacy_sky</code> vertex shader has not been patched.
 */
@Pseudo
@Mixin(targets = "org.melmevik.overflowanimations.handler.rendering.LegacySkyRenderer", remap = false)
public class MixinLegacySkyRenderer {

    @Inject(method = "renderBlueVoid", at = @At("HEAD"), require = 0)
    private static void polydium$blockUnpatchedBlueVoid(CallbackInfo ci) {
        if (!SkyFarPlane.isPatched("overflowanimations:shaders/core/legacy_sky.vsh")) {
            SkyFarPlane.blockNextDefer();
        }
    }

}
