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
 * Once a mipmapped atlas is uploaded, closes every mip level of each non-animated
 * sprite except the base level and keeps only the base level.
 *
 * <p>Behind PolydiumToggles.spriteMipRelease.
 */
@Mixin(TextureAtlas.class)
public abstract class MixinSpriteMipRelease {
    @Inject(method = "upload", at = @At("RETURN"))
    private void polydium$releaseUploadedMips(
        final SpriteLoader.Preparations preparations,
        final CallbackInfo ci
    ) {
        if (!PolydiumToggles.spriteMipRelease || preparations.mipLevel() == 0) {
            return;
        }

        for (final TextureAtlasSprite sprite : preparations.regions().values()) {
            final SpriteContents contents = sprite.contents();
            final SpriteContentsMipAccessor accessor = (SpriteContentsMipAccessor) contents;
            final NativeImage[] levels = accessor.polydium$byMipLevel();
            if (levels.length <= 1) {
                continue;
            }
            // Animated sprites upload every mip level on each tick, so they keep theirs.
            if (contents.getUniqueFrames().count() > 1) {
                continue;
            }
            for (int level = 1; level < levels.length; level++) {
                levels[level].close();
            }
            accessor.polydium$setByMipLevel(new NativeImage[]{ levels[0] });
        }
    }
}
