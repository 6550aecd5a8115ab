/*
 * Passes each class_259.method_16344 result in the class_4970$class_4971$class_3752 constructor
 * through FullCubeShape.canonical and keeps whatever that returns. Whether two faces end up
 * sharing one instance is decided entirely by that method.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_265;

import org.melmevik.polydium.client.perf.FullCubeShape;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Canonicalises the face shapes computed by the block state shape cache so
 * equal full faces share one instance instead of each block state holding
 * new ones.
 */
@Mixin(targets = "net/minecraft/class_4970$class_4971$class_3752")
public abstract class MixinFullCubeShape {

	/**
	 * No ordinal is given, so every method_16344 call in the constructor is wrapped.
	 */
	@ModifyExpressionValue(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_259;method_16344(Lnet/minecraft/class_265;Lnet/minecraft/class_2350;)Lnet/minecraft/class_265;"))
	private class_265 polydium$canonicalFullFace(class_265 face) {
		return FullCubeShape.canonical(face);
	}
}
