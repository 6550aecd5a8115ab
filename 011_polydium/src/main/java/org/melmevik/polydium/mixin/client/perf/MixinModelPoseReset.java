package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_3879;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Resets the model's parts from an array cached on first use instead of iterating the part list, then hands the
 * original loop an empty iterator so it does nothing.
 */
@Mixin(class_3879.class)
public abstract class MixinModelPoseReset {
	@Unique private class_630[] polydium$parts;

	@WrapOperation(
		method = "method_63514",
		at = @At(value = "INVOKE", target = "Ljava/util/List;iterator()Ljava/util/Iterator;")
	)
	private Iterator<class_630> polydium$resetFromArray(List<class_630> allParts, Operation<Iterator<class_630>> original) {
		class_630[] parts = this.polydium$parts;
		if (parts == null) {
			this.polydium$parts = parts = allParts.toArray(new class_630[0]);
		}
		for (class_630 part : parts) {
			part.method_41923();
		}
		return Collections.emptyIterator();
	}
}
