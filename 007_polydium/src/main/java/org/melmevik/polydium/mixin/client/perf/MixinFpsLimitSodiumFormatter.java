/*
 * Replaces every 260 constant in two lambdas of ControlValueFormatterImpls with 1500, so those
 * formatters use the raised ceiling as their threshold.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Moves the 260 threshold in Sodium's framerate formatter lambdas to 1500. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatterImpls", remap = false)
public abstract class MixinFpsLimitSodiumFormatter {

    @ModifyExpressionValue(method = {"lambda$fpsLimit$0", "lambda$fpsLimit$2"}, at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
    private static int polydium$unlimitedLabel(final int original) {
        // The original is ignored. With require = 0, a missing lambda leaves the rest of the mixin
        // applied without error.
        return 1500;
    }
}
