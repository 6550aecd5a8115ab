/*
 * Raises the 260 constant to 1500 in the framerate slider code of either Sodium GUI class,
 * matching the top value of the vanilla option. @Pseudo with require = 0 lets a missing class or
 * method be skipped without failing, and remap = false keeps the Sodium names as written.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {
	"net/caffeinemc/mods/sodium/client/gui/SodiumConfigBuilder",
	"net/caffeinemc/mods/sodium/client/gui/SodiumGameOptionPages",
}, remap = false)
public abstract class MixinFpsLimitSodium {

	@ModifyExpressionValue(method = "buildGeneralPage", at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
	private int polydium$sliderMax(int original) {
		return 1_500;
	}

	@ModifyExpressionValue(method = {"lambda$general$19", "lambda$general$20"}, at = @At(value = "CONSTANT", args = "intValue=260"), remap = false, require = 0)
	private static int polydium$sliderMaxLambda(int original) {
		return 1_500;
	}

}
