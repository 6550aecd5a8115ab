/*
 * Wraps class_7766's method_47663 so that sprites whose sides share only a small power of two get
 * copied at a larger power-of-two size, letting the stitch keep more mip levels. It first works
 * out the deepest level every sprite can reach. It then checks the total scaled pixel cost, swaps
 * in nearest-neighbor copies and calls vanilla. If the copy step throws, or the stitch fails with
 * a class_1054 cause, every swapped sprite is restored and vanilla runs again with the originals.
 * The originals are closed only after a successful stitch.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.class_1011;
import net.minecraft.class_1054;
import net.minecraft.class_148;
import net.minecraft.class_7764;
import net.minecraft.class_7766;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Scales small sprites up so the atlas can hold deeper mip levels; falls back
 * to the unscaled sprites when that is too costly or the stitch fails.
 */
@Mixin(class_7766.class)
public abstract class MixinSpriteMipUpscale {

	@Unique
	private static final int MAX_SIZE = 1024; // largest side a scaled sprite may reach
	@Unique
	private static final long MAX_SCALED_PIXELS = 1L << 26; // total scaled pixels allowed across sprites, otherwise fall back to vanilla

	@WrapMethod(method = "method_47663")
	private class_7766.class_7767 polydium$upscaleCappingSprites(List<class_7764> sprites, int maxMipmapLevels, Executor executor, Operation<class_7766.class_7767> original) {
		// A sprite that cannot be scaled (factor 1) caps target at its own level. So one small
		// animated sprite can make scaling gain nothing.
		int target = maxMipmapLevels;
		// Starting at 1 << maxMipmapLevels sends an empty list straight to vanilla, since target
		// then equals its trailing-zero count.
		int lowestUnscaled = 1 << maxMipmapLevels;
		for (class_7764 sprite : sprites) {
			int lowest = polydium$lowestOneBit(sprite);
			lowestUnscaled = Math.min(lowestUnscaled, lowest);
			if (lowest < (1 << maxMipmapLevels)) {
				// Example: maxMipmapLevels 4 and a 16x8 sprite give lowest 8 and factor 64, so 512
				// has 9 trailing zeros and target stays 4.
				target = Math.min(target, Integer.numberOfTrailingZeros(lowest * polydium$maxFactor(sprite)));
			}
		}
		// With the 16x8 example, lowestUnscaled 8 has 3 trailing zeros, so 4 > 3 and scaling goes
		// ahead.
		if (target <= Integer.numberOfTrailingZeros(lowestUnscaled)) return original.call(sprites, maxMipmapLevels, executor); // scaling gains no level
		int needed = 1 << target;
		long pixels = 0; // each sprite costs a full resampled copy, so bound the total
		for (class_7764 sprite : sprites) {
			// needed and lowest are both powers of two, so factor is one too; in the example it is
			// 16 / 8 = 2.
			int factor = needed / polydium$lowestOneBit(sprite);
			if (factor <= 1) continue;
			// The long cast keeps the product from overflowing int; a 32x32 sprite at factor 32
			// costs 1,048,576 pixels against the 67,108,864 limit.
			pixels += (long) sprite.method_45807() * sprite.method_45815() * factor * factor;
		}
		if (pixels > MAX_SCALED_PIXELS) return original.call(sprites, maxMipmapLevels, executor);
		List<class_7764> scaledSprites = new ArrayList<>();
		List<class_1011> sources = new ArrayList<>();
		try {
			for (class_7764 sprite : sprites) {
				int lowest = polydium$lowestOneBit(sprite);
				// Sprites that already divide by needed are left untouched and never enter the
				// restore lists.
				if (lowest >= needed) continue;
				int factor = needed / lowest;
				var access = (SpriteContentsAccessor) sprite;
				class_1011 source = access.polydium$originalImage();
				class_1011 scaled = new class_1011(
					sprite.method_45807() * factor, sprite.method_45815() * factor, false);
				// The sprite is recorded in both lists right after the swap, so if the pixel copy
				// below throws, restore can still put its source back.
				polydium$setImage(access, scaled); // the scaled copy becomes what vanilla stitches
				((UpscaledSprite) sprite).polydium$setUpscale(factor);
				scaledSprites.add(sprite);
				sources.add(source);
				for (int y = 0; y < scaled.method_4323(); y++) { // nearest neighbor, so edges stay sharp
					for (int x = 0; x < scaled.method_4307(); x++) {
						// Integer division maps each source pixel onto a factor-by-factor block;
						// at factor 2, targets (0,0) to (1,1) all read source (0,0).
						scaled.method_4305(x, y, source.method_4315(x / factor, y / factor));
					}
				}
			}
		} catch (RuntimeException e) {
			polydium$restore(scaledSprites, sources);
			// Vanilla runs on the restored, unscaled sprites.
			return original.call(sprites, maxMipmapLevels, executor);
		}
		class_7766.class_7767 result;
		try {
			result = original.call(sprites, maxMipmapLevels, executor);
		} catch (class_148 e) {
			// Other class_148 failures propagate unchanged.
			if (!(e.getCause() instanceof class_1054)) throw e; // only a failed stitch falls back
			polydium$restore(scaledSprites, sources);
			return original.call(sprites, maxMipmapLevels, executor);
		}
		// Sources must stay open until here, because both fallback paths copy them back into the
		// sprites.
		sources.forEach(class_1011::close);
		return result;
	}

	@Unique
	private static void polydium$restore(List<class_7764> scaledSprites, List<class_1011> sources) {
		for (int i = 0; i < scaledSprites.size(); i++) {
			var access = (SpriteContentsAccessor) scaledSprites.get(i);
			class_1011 scaled = access.polydium$originalImage();
			polydium$setImage(access, sources.get(i));
			((UpscaledSprite) scaledSprites.get(i)).polydium$setUpscale(1);
			scaled.close();
		}
	}

	@Unique
	private static int polydium$lowestOneBit(class_7764 sprite) {
		// Largest power of two dividing both sides; 48x32 gives min(16, 32) = 16, which allows 4
		// mip levels.
		return Math.min(Integer.lowestOneBit(sprite.method_45807()), Integer.lowestOneBit(sprite.method_45815()));
	}

	@Unique
	private static int polydium$maxFactor(class_7764 sprite) {
		var access = (SpriteContentsAccessor) sprite;
		class_1011 source = access.polydium$originalImage();
		int size = Math.max(sprite.method_45807(), sprite.method_45815());
		// Only static sprites up to MAX_SIZE whose image matches the sprite size and uses format
		// field_4997 may be scaled.
		if (access.polydium$frameCount() > 1 || size > MAX_SIZE
			|| source.method_4307() != sprite.method_45807() || source.method_4323() != sprite.method_45815()
			|| source.method_4318() != class_1011.class_1012.field_4997) {
			return 1; // animated or mismatched sources are not scaled
		}
		// Largest power-of-two factor that keeps the longer side within MAX_SIZE; a 24-pixel side
		// gives 1024 / 24 = 42, so factor 32 and 768 pixels.
		return Integer.highestOneBit(MAX_SIZE / size);
	}

	@Unique
	private static void polydium$setImage(SpriteContentsAccessor access, class_1011 image) {
		access.polydium$setWidth(image.method_4307());
		access.polydium$setHeight(image.method_4323());
		access.polydium$setOriginalImage(image);
		access.polydium$setByMipLevel(new class_1011[]{image});
	}
}
