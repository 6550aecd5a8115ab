/*
 * Caches the width that class_327's method_27525 reports for class_5250 texts in method_74829,
 * keyed by font and text through NameTagReuse. On a miss the original measurement runs and its
 * result is stored. Other text types, and calls from threads other than the render thread, are
 * always measured directly.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_11689;
import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5348;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Memoize the name tag width by font and text.
 */
@Mixin(value = class_11689.class_12050.class, priority = 900)
public abstract class MixinNameTagWidthCache {
	@WrapOperation(
		method = "method_74829",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27525(Lnet/minecraft/class_5348;)I")
	)
	private int polydium$cachedNameWidth(class_327 font, class_5348 text, Operation<Integer> original) {
		// Only components measured on the render thread use the cache; Integer.MIN_VALUE marks a miss.
		if (text instanceof class_5250 component && RenderSystem.isOnRenderThread()) {
			int width = NameTagReuse.width(font, component);

			if (width == Integer.MIN_VALUE) {
				width = original.call(font, text);
				// Only a width actually measured is stored, so the next lookup for the same font
				// and component returns it.
				NameTagReuse.putWidth(font, component, width);
			}

			return width;
		}

		// For non-class_5250 text, or off the render thread, the cache is neither read nor
		// written.
		return original.call(font, text);
	}
}
