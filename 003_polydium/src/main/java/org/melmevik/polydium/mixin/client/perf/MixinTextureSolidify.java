/*
 * Replaces TextureUtil.solidify without calling the original. Every pixel with zero alpha takes
 * the colour of the nearest non-transparent pixel, found by a breadth-first flood out of the
 * opaque region, and keeps alpha 0. Original pixels are left unchanged. A fully covered image is
 * returned as is, and a fully transparent one is set to 0.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(TextureUtil.class)
public abstract class MixinTextureSolidify {
    @WrapMethod(method = "solidify")
    private static void polydium$solidify(NativeImage image, Operation<Void> original) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] set = new boolean[w * h];
        int filled = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (ARGB.alpha(image.getPixel(x, y)) != 0) {
                    set[x + y * w] = true;
                    filled++;
                }
            }
        }
        if (filled == w * h) return;
        if (filled == 0) {
            // nothing to bleed from, just blank the image
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) image.setPixel(x, y, 0);
            }
            return;
        }

        // queue starts as the set pixels that have an empty neighbour, in column major order
        int[] queue = new int[w * h];
        int tail = 0;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int idx = x + y * w;
                if (set[idx] && (x + 1 < w && !set[idx + 1]
                        || x > 0 && !set[idx - 1]
                        || y + 1 < h && !set[idx + w]
                        || y > 0 && !set[idx - w])) {
                    queue[tail++] = idx;
                }
            }
        }
        // bleed the colour outward in BFS order. a pixel is queued at most once, either as a seed
        // above or when its first neighbour in that order is visited, so there is no duplicate to drop
        for (int head = 0; head < tail; head++) {
            int idx = queue[head];
            int x = idx % w;
            int y = idx / w;
            // Alpha is forced to 0, and a bled pixel passes on the RGB it received. For example,
            // in a row of empty, red, empty, empty, the first, third and fourth pixels all end up
            // red with alpha 0.
            int color = ARGB.color(0, image.getPixel(x, y));
            if (x + 1 < w && !set[idx + 1]) {
                set[idx + 1] = true;
                image.setPixel(x + 1, y, color);
                queue[tail++] = idx + 1;
            }
            if (x > 0 && !set[idx - 1]) {
                set[idx - 1] = true;
                image.setPixel(x - 1, y, color);
                queue[tail++] = idx - 1;
            }
            if (y + 1 < h && !set[idx + w]) {
                set[idx + w] = true;
                image.setPixel(x, y + 1, color);
                queue[tail++] = idx + w;
            }
            if (y > 0 && !set[idx - w]) {
                set[idx - w] = true;
                image.setPixel(x, y - 1, color);
                queue[tail++] = idx - w;
            }
        }
    }
}
