/*
 * Forces Window.useBorderlessFullscreenWindow to return false while
 * PolydiumToggles.experimentalBorderless is set, and leaves its result as it is otherwise.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.platform.Window;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Turns off the borderless fullscreen window while the experimental borderless toggle is on. */
@Mixin(Window.class)
public class MixinExperimentalBorderless {

    @ModifyReturnValue(method = "useBorderlessFullscreenWindow", at = @At("RETURN"))
    private boolean polydium$exactBorderless(final boolean original) {
        // The toggle is read on each call, so the result follows the current setting. This can
        // only turn true into false, never the reverse.
        return original && !PolydiumToggles.experimentalBorderless;
    }
}
