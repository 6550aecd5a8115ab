/*
 * After TextureAtlas.upload returns, walks every non-animated sprite in the preparations and closes each
 * NativeImage above mip level 0. It then replaces the sprite's mip array with a one-element array
 * holding only level 0. It runs only when the spriteMipRelease toggle is on and the mip level is
 * non-zero.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Closes the per-mip {@link NativeImage}s of every non-animated atlas sprite once the atlas has been uploaded, keeping
 * only mip level 0. Runs only when the toggle is enabled and the atlas has mip levels.
 */
@Mixin(TextureAtlas.class)
public abstract class MixinSpriteMipRelease {

    @Inject(method = "upload", at = @At("RETURN"))
    private void polydium$releaseUploadedMips(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        if (!PolydiumToggles.spriteMipRelease || preparations.mipLevel() == 0) return;

        for (TextureAtlasSprite sprite : preparations.regions().values()) {
            SpriteContents contents = sprite.contents();
            SpriteContentsMipAccessor accessor = (SpriteContentsMipAccessor) (Object) contents;
            NativeImage[] levels = accessor.polydium$byMipLevel();

            // A sprite holding only its base image has nothing to close.
            if (levels.length <= 1) continue;

            // Animated sprites upload every mip level on each tick, so they keep theirs.
            if (contents.getUniqueFrames().count() > 1) continue;

            // Level 0 stays open because it is carried into the new array.
            for (int level = 1; level < levels.length; level++) levels[level].close();

            accessor.polydium$setByMipLevel(new NativeImage[] { levels[0] });
        }
    }
}
