/*
 * Replaces each new Quaternionf() in class_3940.method_3074 with one static instance reset to
 * identity, so every call shares the same object.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_3940;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_3940.class)
public class MixinParticleRotationReuse {
	@Unique private static final Quaternionf polydium$ROTATION = new Quaternionf();

	@WrapOperation(method = "method_3074(Lnet/minecraft/class_11944;Lnet/minecraft/class_4184;F)V", at = @At(value = "NEW", target = "()Lorg/joml/Quaternionf;"))
	private Quaternionf polydium$reuseRotation(Operation<Quaternionf> original) {
		// identity() clears any rotation left from an earlier use. A caller keeping the quaternion
		// past the next creation would see it change.
		return polydium$ROTATION.identity();
	}
}
