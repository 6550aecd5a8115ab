/*
 * Wraps the font width call in method_3926. A class_5250 measured on the render thread is looked
 * up in NameTagReuse by font and component. On a miss it is measured once and stored.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_327;
import net.minecraft.class_5250;
import net.minecraft.class_5348;
import net.minecraft.class_897;

import org.melmevik.polydium.client.perf.NameTagReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Caches the measured width of name tag text components on the render thread,
 * so the width isn't measured again on every frame the name tag is drawn.
 * Other text and other threads keep the vanilla measurement.
 */
@Mixin(value = class_897.class, priority = 900)
public abstract class MixinNameTagWidthCache {

	@WrapOperation(
		method = "method_3926",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27525(Lnet/minecraft/class_5348;)I")
	)
	private int polydium$cachedNameWidth(class_327 font, class_5348 name, Operation<Integer> original) {
		// Other text types and other threads skip the cache, so NameTagReuse is reached only from
		// the render thread.
		if (!(name instanceof class_5250 component) || !RenderSystem.isOnRenderThread()) {
			return original.call(font, name);
		}
		var width = NameTagReuse.width(font, component);
		// Integer.MIN_VALUE marks a miss; e.g. on the first frame the font measures the component
		// and putWidth stores it, and later frames with the same font and component return it
		// directly.
		if (width == Integer.MIN_VALUE) {
			width = original.call(font, name);
			NameTagReuse.putWidth(font, component, width);
		}
		return width;
	}

}
