/*
 * Caches, per sprite, whether its mip images contain texels that make it translucent. A hook on
 * method_45812 records whether the sprite resources ask for interpolation. A hook after
 * method_45808 clears the cache and scans again, so the flag reflects the finished mip levels.
 * Later calls to polydium$hasTranslucent read the cached byte without rescanning.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1011;
import net.minecraft.class_1079;
import net.minecraft.class_7764;

import org.melmevik.polydium.client.perf.SpriteTransparency;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7764.class)
public abstract class MixinSpriteContentsTransparency implements SpriteTransparency.Holder {
    @Shadow class_1011[] field_40540;

    /**
     * Three-state cache: 0 means not yet scanned, 1 means translucent and -1 means not
     * translucent; the default of 0 makes the first query scan.
     */
    @Unique
    private byte polydium$translucent;
    @Unique
    private boolean polydium$interpolated;

    /**
     * Records whether the sprite's metadata asks for interpolation.
     */
    @Inject(method = "method_45812", at = @At("HEAD"))
    private void polydium$readInterpolation(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) class_1079 spriteResourceLoader) {
        this.polydium$interpolated = spriteResourceLoader.comp_3457();
    }

    /**
     * Resets the cached flag once the mip levels are generated and rescans them.
     */
    @Inject(method = "method_45808", at = @At("TAIL"))
    private void polydium$scanMipLevels(int mipLevel, CallbackInfo ci) {
        // Must be cleared first, since the scan below only runs while the state is 0; a result
        // cached before the mip levels existed would otherwise stick.
        this.polydium$translucent = 0;
        this.polydium$hasTranslucent();
    }

    @Override
    public boolean polydium$hasTranslucent() {
        byte state = this.polydium$translucent;
        if (state == 0) {
            class_1011[] images = this.field_40540;
            // The scan result is stored as 1 or -1, never 0, so each sprite is scanned once per
            // reset.
            state = polydium$scan(images, this.polydium$interpolated) ? (byte) 1 : (byte) -1;
            this.polydium$translucent = state;
        }
        return state > 0;
    }

    @Unique
    private static boolean polydium$scan(class_1011[] images, boolean interpolated) {
        boolean clear = false, solid = false;
        for (class_1011 image : images) {
            // Images in any other format are skipped and add neither clear nor solid texels.
            if (image.method_4318() != class_1011.class_1012.field_4997) continue;
            int width = image.method_4307(), height = image.method_4323();
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    // Alpha is the top byte: a pixel of 0x80FFFFFF gives 128, which returns true
                    // at once.
                    int alpha = image.method_61940(x, y) >>> 24;
                    // any partial alpha makes the sprite translucent
                    if (alpha != 0 && alpha != 255) return true;
                    clear |= alpha == 0;
                    solid |= alpha == 255;
                }
        }
        // fully clear next to fully solid texels only counts when interpolated
        return interpolated && clear && solid;
    }
}
