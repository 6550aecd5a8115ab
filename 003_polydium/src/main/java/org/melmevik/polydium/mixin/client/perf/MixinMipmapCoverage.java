/*
 * Replaces MipmapGenerator.alphaTestCoverage without calling the original. It returns the fraction
 * of the area between texel centres whose bilinearly interpolated, scaled alpha lies above the
 * cutoff. Each of the (w-1)*(h-1) cells between four neighbouring texels adds the share of its 4x4
 * subsamples above the cutoff. That share comes from a cheap min/max test when possible and from
 * polydium$subsamples otherwise. Only two rows of alphas are held at a time, and each row is read
 * once.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(MipmapGenerator.class)
public abstract class MixinMipmapCoverage {
    @WrapMethod(method = "alphaTestCoverage")
    private static float polydium$alphaTestCoverage(NativeImage image, float scaledAlphaCutoff, float alphaScale, Operation<Float> original) {
        int w = image.getWidth();
        int h = image.getHeight();
        float sum = 0;
        // With fewer than two columns or rows there are no cells, so the loop is skipped and the
        // final expression is returned with sum 0.
        if (w < 2 || h < 2) return sum / ((w - 1) * (h - 1));

        float[] top = new float[w];
        float[] bot = new float[w];
        polydium$readRow(image, 0, alphaScale, top);
        for (int y = 0; y < h - 1; y++) {
            polydium$readRow(image, y + 1, alphaScale, bot);
            for (int x = 0; x < w - 1; x++) {
                float a00 = top[x];
                float a10 = top[x + 1];
                float a01 = bot[x];
                float a11 = bot[x + 1];
                float lo = Math.min(Math.min(a00, a10), Math.min(a01, a11));
                float hi = Math.max(Math.max(a00, a10), Math.max(a01, a11));
                int opaque;
                // Bilinear samples are weighted averages of the four corners, so they lie between
                // lo and hi. MARGIN keeps the shortcut off whenever rounding in those weights
                // could move a sample across the cutoff.
                if (lo - scaledAlphaCutoff > MARGIN) {
                    opaque = 16; // every subsample is above the cutoff
                } else if (scaledAlphaCutoff - hi > MARGIN) {
                    opaque = 0; // every subsample is below the cutoff
                } else {
                    opaque = polydium$subsamples(a00, a10, a01, a11, scaledAlphaCutoff);
                }
                sum += opaque / 16.0f;
            }
            // reuse the oldest row as the next bottom row
            float[] tmp = top;
            top = bot;
            bot = tmp;
        }
        return sum / ((w - 1) * (h - 1));
    }

    /**
     * Counts how many of the 4x4 bilinearly interpolated subsamples of a texel lie strictly above
     * the cutoff; a subsample at exactly the cutoff is not counted.
     */
    @Unique
    private static int polydium$subsamples(float a00, float a10, float a01, float a11, float scaledAlphaCutoff) {
        int opaque = 0;
        for (int sy = 0; sy < 4; sy++) {
            float fy = (sy + 0.5f) / 4;
            for (int sx = 0; sx < 4; sx++) {
                float fx = (sx + 0.5f) / 4;
                // For example, with a00 = a01 = 0 and a10 = a11 = 1, the sample equals fx, which
                // takes the values 0.125, 0.375, 0.625 and 0.875, so a cutoff of 0.5 counts 8 of
                // 16.
                float accum = a00 * (1 - fx) * (1 - fy) + a10 * fx * (1 - fy) + a01 * (1 - fx) * fy + a11 * fx * fy;
                if (accum > scaledAlphaCutoff) opaque++;
            }
        }
        return opaque;
    }

    @Unique
    private static void polydium$readRow(NativeImage image, int y, float alphaScale, float[] dst) {
        for (int x = 0; x < dst.length; x++) {
            dst[x] = Math.clamp(ARGB.alphaFloat(image.getPixel(x, y)) * alphaScale, 0.0f, 1.0f);
        }
    }

    @Unique
    private static final float MARGIN = 1.0e-6f;
}
