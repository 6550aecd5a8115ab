/*
 * Wraps class_4696.method_23678 inside method_23179 and keeps its chosen render type unless the
 * toggle is on. The type must also be method_29382 or method_24076, and the model must have no
 * translucent sprites. When all three hold, class_4722.method_24074 is returned instead. The
 * original is always called first, so its choice stands in every other case.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4722;
import net.minecraft.class_918;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SpriteTransparency;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The opaqueItemCutout toggle. Item models that would use one of the two
 * translucent item render types but have no translucent sprites are drawn
 * with the cutout render type instead.
 */
@Mixin(class_918.class)
public abstract class MixinOpaqueItemCutoutModel {

	@WrapOperation(
		method = "method_23179",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4696;method_23678(Lnet/minecraft/class_1799;Z)Lnet/minecraft/class_1921;")
	)
	private class_1921 polydium$cutoutOpaqueItem(class_1799 stack, boolean direct, Operation<class_1921> original, @Local(argsOnly = true) class_1087 model) {
		var type = original.call(stack, direct);
		// The types are compared by reference, and the SpriteTransparency check runs only once the
		// toggle and type checks have passed.
		if (!PolydiumToggles.opaqueItemCutout || (type != class_4722.method_29382() && type != class_4722.method_24076()) || SpriteTransparency.modelHasTranslucent(model)) {
			return type;
		}
		return class_4722.method_24074();
	}

}
