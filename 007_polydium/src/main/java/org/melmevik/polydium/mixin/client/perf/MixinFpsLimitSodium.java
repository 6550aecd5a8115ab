/*
 * Replaces the 260 constants in buildGeneralPage and in two lambdas with 1500, across either of
 * two target class names. @Pseudo and require = 0 let any target class or method be missing
 * without failing, so whichever targets exist get the widened slider range.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Sodium builds its own framerate slider, capping it at 260; widen it to match the option. */
@Pseudo
@Mixin(targets = {
    "net.caffeinemc.mods.sodium.client.gui.SodiumConfigBuilder",
    "net.caffeinemc.mods.sodium.client.gui.SodiumGameOptionPages"
}, remap = false)
public abstract class MixinFpsLimitSodium {

    @ModifyExpressionValue(method = "buildGeneralPage", at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
    private int polydium$sliderMax(final int original) {
        // The original is ignored, so every 260 constant in buildGeneralPage becomes 1500, not
        // only the slider maximum.
        return 1500;
    }

    /** Same, for the range built inside lambdas. */
    @ModifyExpressionValue(method = {"lambda$general$19", "lambda$general$20"}, at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
    private static int polydium$sliderMaxLambda(final int original) {
        // Static, matching the static lambda methods it targets; each 260 constant inside them
        // becomes 1500.
        return 1500;
    }
}
