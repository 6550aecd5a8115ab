/*
 * Implements SpriteTransparency.Holder on class_7764. The head of method_45812 records the
 * section's comp_3457 flag. polydium$hasTranslucent scans field_40539 on its first call and keeps
 * the answer in a tri-state byte. The scan uses the interpolation flag as it stands at that first
 * call, so a query made before method_45812 runs is decided as non-interpolated and stays so.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1011;
import net.minecraft.class_1079;
import net.minecraft.class_7764;

import org.melmevik.polydium.client.perf.SpriteTransparency;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides once per sprite contents whether it has translucent pixels, and caches the answer.
 * Whether the animation interpolates between frames is recorded when it is read, since
 * interpolation can turn clear and opaque pixels into partially transparent ones.
 */
@Mixin(class_7764.class)
public abstract class MixinSpriteContentsTransparency implements SpriteTransparency.Holder {
    @Shadow @Final private class_1011 field_40539;

    /**
     * 0 means not yet scanned, 1 means translucent and -1 means not; once non-zero it is never
     * rescanned.
     */
    @Unique private byte polydium$translucent;
    /**
     * Stays false until method_45812 has run for this instance.
     */
    @Unique private boolean polydium$interpolated;

    @Inject(method = "method_45812", at = @At("HEAD"))
    private void polydium$readInterpolation(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) class_1079 section) {
        this.polydium$interpolated = section.comp_3457();
    }

    @Override
    public boolean polydium$hasTranslucent() {
        byte state = this.polydium$translucent;
        if (state == 0) {
            class_1011[] images = new class_1011[] { this.field_40539 };
            state = polydium$scan(images, this.polydium$interpolated) ? (byte) 1 : (byte) -1;
            this.polydium$translucent = state;
        }
        return state > 0;
    }

    @Unique
    private static boolean polydium$scan(class_1011[] images, boolean interpolated) {
        // Interpolating between frames blends clear and opaque pixels into partial alpha, so
        // contents holding both count as translucent when interpolated.
        boolean clear = false;
        boolean solid = false;
        for (class_1011 image : images) {
            // Images in any format other than field_4997 are skipped, so contents made only of
            // them report no translucency.
            if (image.method_4318() != class_1011.class_1012.field_4997) continue;
            int width = image.method_4307();
            int height = image.method_4323();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The unsigned shift takes the top byte as a 0 to 255 alpha; a value such as
                    // 128 returns true at once.
                    int alpha = image.method_61940(x, y) >>> 24;
                    if (alpha == 0 || alpha == 255) {
                        clear |= alpha == 0;
                        solid |= alpha == 255;
                    } else {
                        return true; // a partially transparent pixel
                    }
                }
            }
        }
        // Reached only when every pixel is fully clear or fully opaque: all-opaque or all-clear
        // contents are never translucent, and mixed contents are translucent only when
        // interpolated.
        return interpolated && clear && solid;
    }
}
