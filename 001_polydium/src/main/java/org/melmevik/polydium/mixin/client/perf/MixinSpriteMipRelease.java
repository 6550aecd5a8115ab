/*
 * Runs after class_1059's method_45848 returns and frees the CPU copies of every mip level above 0
 * for each sprite in the preparations. Only sprites whose method_45817 stream has at most one
 * element are trimmed, and nothing happens while PolydiumToggles.spriteMipRelease is off or
 * comp_1042 is zero.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_7764;
import net.minecraft.class_7766;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops the CPU-side mip levels once the atlas has been uploaded. */
@Mixin(class_1059.class)
public abstract class MixinSpriteMipRelease {

	@Inject(method = "method_45848", at = @At("RETURN"))
	private void polydium$releaseUploadedMips(class_7766.class_7767 preparations, CallbackInfo ci) {
		if (!PolydiumToggles.spriteMipRelease || preparations.comp_1042() == 0) return;
		for (class_1058 sprite : preparations.comp_1044().values()) {
			class_7764 contents = sprite.method_45851();
			if (contents.method_45817().count() > 1) continue; // animated sprites keep every level
			var accessor = (SpriteContentsMipAccessor) contents;
			class_1011[] levels = accessor.polydium$byMipLevel();
			if (levels.length <= 1) continue; // already released
			// Closing releases the image memory, so the array is swapped out right after;
			// otherwise the sprite would still point at closed images.
			for (int level = 1; level < levels.length; level++) levels[level].close(); // level 0 is kept
			// The one-element array makes the length check above skip this sprite if it is visited
			// again.
			accessor.polydium$setByMipLevel(new class_1011[]{levels[0]});
		}
	}
}
