/*
 * Gives MixinSpriteMipUpscale and MixinSpriteMipRelease direct access to class_7764's original
 * image, mip array, width and height. It also calls method_45819 to get the frame count.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to sprite contents' image, size and frame count for upscaling. */
@Mixin(class_7764.class)
public interface SpriteContentsAccessor {

	@Accessor("field_40539")
	class_1011 polydium$originalImage();

	@Mutable
	@Accessor("field_40539")
	void polydium$setOriginalImage(class_1011 image);

	@Accessor("field_40540")
	void polydium$setByMipLevel(class_1011[] byMipLevel);

	@Mutable
	@Accessor("field_40537")
	void polydium$setWidth(int width);

	@Mutable
	@Accessor("field_40538")
	void polydium$setHeight(int height);

	/**
	 * Calls the private method_45819; a result above 1 is what makes the upscaler leave a sprite
	 * alone.
	 */
	@Invoker("method_45819")
	int polydium$frameCount();
}
