/*
 * Short-circuits class_5491.method_30922 for text that LtrText reports as a single left-to-right
 * run. The injection fires right after the class_5492 value is built and stored. When the check
 * passes, it returns a result made from one span over the whole plain string and skips the rest of
 * the method.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_5491;
import net.minecraft.class_5492;

import org.melmevik.polydium.client.perf.LtrText;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_5491.class)
public abstract class MixinLtrTextFastPath {
	@Inject(method = "method_30922", at = @At(value = "INVOKE_ASSIGN", target = "Lnet/minecraft/class_5492;method_30943(Lnet/minecraft/class_5348;Lit/unimi/dsi/fastutil/ints/Int2IntFunction;Ljava/util/function/UnaryOperator;)Lnet/minecraft/class_5492;"), cancellable = true)
	private static void polydium$singleLtrRun(class_5348 text, boolean defaultRightToLeft, CallbackInfoReturnable<class_5481> cir, @Local class_5492 source) {
		// A right-to-left default always falls through to the original code.
		if (defaultRightToLeft) return;
		String plainText = source.method_30939();
		// The span runs from 0 to the full string length. Setting the return value cancels the
		// method here.
		if (LtrText.isSingleLtrRun(plainText)) cir.setReturnValue(class_5481.method_30749(source.method_30940(0, plainText.length(), false)));
	}
}
