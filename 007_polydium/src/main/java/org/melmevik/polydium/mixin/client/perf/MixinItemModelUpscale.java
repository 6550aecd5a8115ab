/*
 * Makes ItemModelGenerator work on a sprite's original pixel grid when its contents have been
 * enlarged by an UpscaledSprite factor. Width and height read by getSideFaces and bakeSideFaces
 * are divided by the factor. Coordinates passed to isTransparent are multiplied by it, so face
 * generation and transparency checks agree on one grid.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.cuboid.ItemModelGenerator;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemModelGenerator.class)
public abstract class MixinItemModelUpscale {
    @WrapOperation(method = {"getSideFaces", "bakeSideFaces"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;width()I"))
    private static int polydium$unscaledWidth(SpriteContents sprite, Operation<Integer> original) {
        // Integer division: a 64-pixel-wide sprite with factor 4 is reported as 16, and a factor
        // of 1 leaves the width as it is.
        return original.call(sprite) / ((UpscaledSprite) sprite).polydium$upscale();
    }

    @WrapOperation(method = {"getSideFaces", "bakeSideFaces"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;height()I"))
    private static int polydium$unscaledHeight(SpriteContents sprite, Operation<Integer> original) {
        return original.call(sprite) / ((UpscaledSprite) sprite).polydium$upscale();
    }

    @WrapOperation(method = "isTransparent", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;isTransparent(III)Z"))
    private static boolean polydium$unscaledTransparent(SpriteContents sprite, int frame, int x, int y, Operation<Boolean> original) {
        // Example: with factor 4, the check for (3, 2) on the 16-pixel grid reads pixel (12, 8) of
        // the upscaled contents, the top-left corner of that cell's 4x4 block.
        int factor = ((UpscaledSprite) sprite).polydium$upscale();
        return original.call(sprite, frame, x * factor, y * factor);
    }
}
