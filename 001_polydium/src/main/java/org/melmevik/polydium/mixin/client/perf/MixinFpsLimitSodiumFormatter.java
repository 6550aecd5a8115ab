/*
 * Makes Sodium's fpsLimit formatter lambdas treat 1500 the way they treated 260, so the widened
 * top value is shown as the old top value was. require = 0 lets either lambda be absent without
 * failing.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gui/options/control/ControlValueFormatterImpls", remap = false)
public abstract class MixinFpsLimitSodiumFormatter {

	@ModifyExpressionValue(method = {"lambda$fpsLimit$0", "lambda$fpsLimit$2"}, at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
	private static int polydium$unlimitedLabel(int original) {
		return 1_500;
	}

}
