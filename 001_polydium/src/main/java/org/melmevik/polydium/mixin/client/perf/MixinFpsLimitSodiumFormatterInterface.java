/*
 * Applies the same 260-to-1500 change to the fpsLimit lambda declared in Sodium's
 * ControlValueFormatter interface. A private static interface method carries it, and require = 0
 * skips it when the lambda is missing.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gui/options/control/ControlValueFormatter", remap = false)
public interface MixinFpsLimitSodiumFormatterInterface {

	@ModifyExpressionValue(method = "lambda$fpsLimit$2", at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
	private static int polydium$unlimitedLabel(int original) {
		return 1_500;
	}

}
