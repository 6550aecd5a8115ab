/*
 * Replaces the 260 constant in the lambda$fpsLimit$2 method of the ControlValueFormatter interface
 * with 1500.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Moves the 260 threshold in the framerate formatter lambda on Sodium's ControlValueFormatter to 1500. */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatter", remap = false)
public interface MixinFpsLimitSodiumFormatterInterface {

    @ModifyExpressionValue(method = "lambda$fpsLimit$2", at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
    private static int polydium$unlimitedLabel(final int original) {
        // Declared private static because the target is an interface whose lambda is static.
        // require = 0 tolerates that lambda being absent.
        return 1500;
    }
}
