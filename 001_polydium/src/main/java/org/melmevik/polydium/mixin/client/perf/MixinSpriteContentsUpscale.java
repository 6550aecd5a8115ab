/*
 * Keeps a per-instance upscale factor on class_7764, read and written through the UpscaledSprite
 * interface, so other code can tell how much a sprite's image was enlarged.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_7764;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Remembers the factor a sprite's contents were upscaled by.
 */
@Mixin(class_7764.class)
public abstract class MixinSpriteContentsUpscale implements UpscaledSprite {

	/**
	 * Starts at 1, meaning unscaled; MixinSpriteMipUpscale sets the factor it applied and puts it
	 * back to 1 when it restores the original image.
	 */
	@Unique
	private int polydium$upscale = 1;

	@Override
	public int polydium$upscale() {
		return polydium$upscale;
	}

	@Override
	public void polydium$setUpscale(int upscale) {
		polydium$upscale = upscale;
	}
}
