/*
 * Two redirects in method_39074 share state: the positional call computes the first float and
 * returns a sentinel, and the following nextFloat call on that sentinel hands the float back. The
 * positional call must come first in the same method_39074 run, since polydium$roll holds only the
 * last computed value. Factories of any other type take both calls unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_6574;
import net.minecraft.class_6677;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Computes the first {@code nextFloat()} of a Xoroshiro positional random
 * directly from the factory's seeds, without allocating the random instance.
 * Other factory types keep the vanilla path.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6775$class_6776")
public abstract class MixinGradientRandomRoll {

	/**
	 * Sentinel compared only by identity in the nextFloat redirect; its own random values are
	 * never used.
	 */
	@Unique
	private static final class_5819 polydium$ROLLED = new class_6677(0, 0);

	/**
	 * Holds the float computed by the positional redirect until the nextFloat redirect returns it.
	 */
	@Unique
	private float polydium$roll;

	@Redirect(
		method = "method_39074",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6574;method_38418(III)Lnet/minecraft/class_5819;")
	)
	private class_5819 polydium$at(class_6574 random, int x, int y, int z) {
		if (!(random instanceof class_6677.class_6678)) return random.method_38418(x, y, z);
		var factory = (XoroshiroPositionalFactoryAccessor) random;
		// The low seed is the position hash from class_3532.method_15371 XOR the factory's low
		// seed; the high seed is used as is.
		polydium$roll = polydium$firstFloat(class_3532.method_15371(x, y, z) ^ factory.polydium$seedLo(), factory.polydium$seedHi());
		return polydium$ROLLED;
	}

	@Redirect(
		method = "method_39074",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_5819;method_43057()F")
	)
	private float polydium$nextFloat(class_5819 random) {
		if (random != polydium$ROLLED) return random.method_43057();
		return polydium$roll;
	}

	@Unique
	private static float polydium$firstFloat(long seedLo, long seedHi) {
		// Both halves zero are replaced by the fixed pair below before mixing.
		if ((seedLo | seedHi) == 0) {
			seedLo = -7_046_029_254_386_353_131L;
			seedHi = 7_640_891_576_956_012_809L;
		}

		// The sum of the seeds is rotated left by 17 and the low seed added; the top 24 bits (>>>
		// 40), times 5.9604645E-8F, fall in [0, 1).
		var lo = Long.rotateLeft(seedLo + seedHi, 17) + seedLo;
		return (lo >>> 40) * 5.9604645E-8F;
	}
}
