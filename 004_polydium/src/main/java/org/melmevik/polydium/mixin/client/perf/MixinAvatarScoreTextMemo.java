/*
 * Routes the score text fetched inside class_1007's method_62604 through a per-avatar memo. The
 * rest of that method then sees whatever instance the memo returns instead of the freshly
 * extracted one.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1007;
import net.minecraft.class_11890;
import net.minecraft.class_2561;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Per-avatar score-text slot: memoize the class_2561 so a re-extract of equal text hands back the same instance.
 */
@Mixin(class_1007.class)
public abstract class MixinAvatarScoreTextMemo {
	/**
	 * Only the value of the method_74193 call is replaced; everything else in method_62604 runs
	 * unchanged.
	 */
	@ModifyExpressionValue(
		method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11901;method_74193()Lnet/minecraft/class_2561;")
	)
	private class_2561 polydium$reuseScoreText(class_2561 scoreText, @Local(argsOnly = true) class_11890 avatar) {
		// The cast requires the class_11890 argument to implement NameTagReuse.Memo; otherwise it
		// throws ClassCastException.
		return ((NameTagReuse.Memo) avatar).polydium$reuseScoreText(scoreText);
	}
}
