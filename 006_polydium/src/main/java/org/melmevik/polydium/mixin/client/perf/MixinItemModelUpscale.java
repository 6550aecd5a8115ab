/*
 * Makes item model generation work on upscaled sprites as if they had their original resolution.
 * Side-face generation sees the sprite width and height divided by the upscale factor.
 * Transparency lookups made against that smaller size are scaled back up to texel coordinates in
 * the real sprite.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.cuboid.ItemModelGenerator;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemModelGenerator.class)
public abstract class MixinItemModelUpscale {
    // Side faces are generated from the sprite size divided by its upscale factor.
    @WrapOperation(
        method = {"getSideFaces", "bakeSideFaces"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;width()I")
    )
    private static int polydium$unscaledWidth(SpriteContents sprite, Operation<Integer> original) {
        // This is integer division, so a 64-pixel sprite with an upscale of 4 reports 16. The
        // division also relies on the upscale factor being non-zero.
        return original.call(sprite) / ((UpscaledSprite) sprite).polydium$upscale();
    }

    @WrapOperation(
        method = {"getSideFaces", "bakeSideFaces"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;height()I")
    )
    private static int polydium$unscaledHeight(SpriteContents sprite, Operation<Integer> original) {
        return original.call(sprite) / ((UpscaledSprite) sprite).polydium$upscale();
    }

    // When the passed width differs from the sprite's own width, the coordinates are scaled up
    // by the upscale factor before the transparency lookup.
    @WrapOperation(
        method = "isTransparent",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;isTransparent(III)Z")
    )
    private static boolean polydium$unscaledTransparent(SpriteContents sprite, int frame, int x, int y, Operation<Boolean> original,
        @Local(argsOnly = true, ordinal = 3) int width) {
        // The width here is the fourth int argument of isTransparent. When it equals the real
        // width, the caller is already working at full resolution and the coordinates pass through
        // unchanged.
        if (width == sprite.width()) {
            return original.call(sprite, frame, x, y);
        }
        int factor = ((UpscaledSprite) sprite).polydium$upscale();
        // For example, with a factor of 4, the point (3, 5) is looked up at (12, 20) in the
        // upscaled sprite.
        return original.call(sprite, frame, x * factor, y * factor);
    }
}
