/*
 * In method_3478 and method_3481, every sprite width and height read is divided by that sprite's
 * polydium$upscale factor. In method_3477, transparency queries multiply coordinates by the same
 * factor. This keeps sizes and lookups consistent. Each class_7764 reaching these points is cast
 * to UpscaledSprite, so all of them must implement it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_7764;
import net.minecraft.class_801;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Makes item models generated from sprite layers behave as at native resolution despite the
 * sprites being upscaled at load: sprite dimensions are divided by the sprite's upscale factor,
 * and transparency lookups map native pixel coordinates onto the upscaled image.
 */
@Mixin(class_801.class)
public abstract class MixinItemModelUpscale {
    @WrapOperation(method = {"method_3478", "method_3481"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7764;method_45807()I"))
    private static int polydium$unscaledWidth(class_7764 sprite, Operation<Integer> original) {
        // Integer division: a 64-pixel-wide sprite with factor 4 reads as 16, a width that is not
        // a multiple is truncated, and factor 1 leaves it unchanged.
        return original.call(sprite) / ((UpscaledSprite) sprite).polydium$upscale();
    }

    @WrapOperation(method = {"method_3478", "method_3481"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7764;method_45815()I"))
    private static int polydium$unscaledHeight(class_7764 sprite, Operation<Integer> original) {
        return original.call(sprite) / ((UpscaledSprite) sprite).polydium$upscale();
    }

    @WrapOperation(method = "method_3477",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7764;method_45810(III)Z"))
    private static boolean polydium$unscaledTransparent(class_7764 sprite, int frame, int x, int y, Operation<Boolean> original) {
        // Only the top-left upscaled pixel of each native pixel's block is tested: native (3, 5)
        // with factor 4 checks (12, 20). The frame index passes through unchanged.
        int factor = ((UpscaledSprite) sprite).polydium$upscale();
        return original.call(sprite, frame, x * factor, y * factor);
    }
}
