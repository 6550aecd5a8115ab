/*
 * Wraps SpriteLoader.stitch to enlarge the sprites whose sizes limit the atlas mip count, then
 * calls the original stitch with the enlarged sprites. A first pass finds the mip level the
 * scalable sprites could reach and the level the unscaled set already allows. A second pass totals
 * the pixels the upscale would produce, and a third swaps each limiting sprite's image for a
 * nearest-neighbour copy and records its factor. The replaced images are closed only after
 * stitching succeeds, and are swapped back in if copying or stitching fails.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.ReportedException;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.StitcherException;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Upscales sprites whose size caps the atlas's mip levels, by a power-of-two factor with nearest-neighbour
 * sampling, so the atlas can keep more mip levels.
 *
 * <p>A sprite's mip cap is the trailing zero count of the lowest one bit of its width and height. Only
 * single-frame RGBA sprites of at most {@value #MAX_SIZE}px are upscaled, and only while the total pixel
 * count of the upscaled sprites stays within {@value #MAX_SCALED_PIXELS}. If upscaling fails, or stitching
 * the upscaled sprites fails with a {@link StitcherException}, the original images are restored and the
 * atlas is stitched as is.
 */
@Mixin(SpriteLoader.class)
public abstract class MixinSpriteMipUpscale {

    /**
     * Upper bound on an upscaled sprite's longer side; it also excludes larger sprites from
     * scaling entirely.
     */
    @Unique private static final int MAX_SIZE = 1024;
    /**
     * 2^26 = 67,108,864 pixels summed over all upscaled sprites.
     */
    @Unique private static final long MAX_SCALED_PIXELS = 1L << 26;

    @WrapMethod(method = "stitch")
    private SpriteLoader.Preparations polydium$upscaleCappingSprites(
        List<SpriteContents> sprites,
        int maxMipmapLevels,
        Executor executor,
        Operation<SpriteLoader.Preparations> original
    ) {
        // Ends as the lowest mip level any limiting sprite can reach with its largest allowed
        // factor.
        int cap = maxMipmapLevels;
        // Starts at the alignment the requested mip count needs and falls to the smallest
        // lowest-one-bit among the sprites.
        int achievableUnscaled = 1 << maxMipmapLevels;

        for (SpriteContents contents : sprites) {
            int lowest = polydium$lowestOneBit(contents);

            achievableUnscaled = Math.min(achievableUnscaled, lowest);

            // Only sprites below the requested alignment lower the cap. Example: maxMipmapLevels 4
            // needs 16; a 24x40 sprite has lowest one bit 8 and factor highestOneBit(1024/40)=16,
            // so 8*16=128 has 7 trailing zeros and cap stays min(4,7)=4.
            if (lowest < 1 << maxMipmapLevels) {
                cap = Math.min(cap, Integer.numberOfTrailingZeros(lowest * polydium$maxFactor(contents)));
            }
        }

        // upscaling would not raise the mip levels the unscaled sprites already allow
        if (cap <= Integer.numberOfTrailingZeros(achievableUnscaled)) {
            // Example: if a sprite that cannot be scaled has lowest one bit 8, then cap and the
            // unscaled level are both 3, so the original stitch runs untouched.
            return original.call(sprites, maxMipmapLevels, executor);
        }

        // Every sprite whose lowest one bit is below this size is scaled up to reach it.
        int achievable = 1 << cap;

        long totalPixels = 0;
        for (SpriteContents contents : sprites) {
            // Both values are powers of two, so a sprite already at or above achievable gets 0 or
            // 1 here and adds nothing.
            int factor = achievable / polydium$lowestOneBit(contents);

            // Computed in long to avoid int overflow. Example: a 16x16 sprite at factor 4 adds
            // 256*16=4096 pixels.
            if (factor > 1) totalPixels += (long) contents.width() * contents.height() * factor * factor;
        }

        if (totalPixels > MAX_SCALED_PIXELS) {
            return original.call(sprites, maxMipmapLevels, executor);
        }

        // Both lists are filled together, so index i in each refers to the same sprite; restore
        // relies on that pairing.
        List<SpriteContents> scaled = new ArrayList<>();
        List<NativeImage> originals = new ArrayList<>();

        try {
            for (SpriteContents contents : sprites) {
                int lowest = polydium$lowestOneBit(contents);
                if (lowest >= achievable) continue;

                int factor = achievable / lowest;
                SpriteContentsAccessor accessor = (SpriteContentsAccessor) (Object) contents;
                NativeImage source = accessor.polydium$originalImage();

                // The sprite gets its new image and joins both lists before the pixel copy, so a
                // failure during copying still gets this sprite restored.
                NativeImage newImage = new NativeImage(contents.width() * factor, contents.height() * factor, false);
                polydium$setImage(accessor, newImage);
                ((UpscaledSprite) contents).polydium$setUpscale(factor);
                scaled.add(contents);
                originals.add(source);

                for (int y = 0; y < newImage.getHeight(); y++) {
                    for (int x = 0; x < newImage.getWidth(); x++) {
                        // Integer division maps each destination pixel back to a single source
                        // pixel. With factor 4, destination x values 0 to 3 all read source x 0.
                        newImage.setPixel(x, y, source.getPixel(x / factor, y / factor));
                    }
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from allocation or copying undoes every sprite changed so far,
            // then the unchanged sprites are stitched.
            polydium$restore(scaled, originals);

            return original.call(sprites, maxMipmapLevels, executor);
        }

        SpriteLoader.Preparations preps;
        try {
            preps = original.call(sprites, maxMipmapLevels, executor);
        } catch (ReportedException e) {
            // Only a failure caused by StitcherException takes the fallback; any other
            // ReportedException is rethrown as is.
            if (!(e.getCause() instanceof StitcherException)) throw e;

            polydium$restore(scaled, originals);
            return original.call(sprites, maxMipmapLevels, executor);
        }

        // The pre-upscale images are closed only here, after the stitch has succeeded; on the
        // fallback paths they are put back instead.
        originals.forEach(NativeImage::close);
        return preps;
    }

    @Unique
    private static void polydium$restore(List<SpriteContents> scaled, List<NativeImage> originals) {
        // For each scaled sprite: reinstalls the original image together with its width, height
        // and single-entry mip array, resets the factor to 1, and closes the enlarged image.
        for (int i = 0; i < scaled.size(); i++) {
            SpriteContentsAccessor accessor = (SpriteContentsAccessor) (Object) scaled.get(i);
            NativeImage scaledImage = accessor.polydium$originalImage();
            polydium$setImage(accessor, originals.get(i));
            ((UpscaledSprite) scaled.get(i)).polydium$setUpscale(1);

            scaledImage.close();
        }
    }

    @Unique
    private static int polydium$lowestOneBit(SpriteContents sprite) {
        // Smallest power of two that divides both sides. Example: 24x40 gives min(8, 8)=8, 16x48
        // gives 16, and any odd side gives 1.
        return Math.min(Integer.lowestOneBit(sprite.width()), Integer.lowestOneBit(sprite.height()));
    }

    @Unique
    private static int polydium$maxFactor(SpriteContents sprite) {
        SpriteContentsAccessor accessor = (SpriteContentsAccessor) (Object) sprite;
        NativeImage original = accessor.polydium$originalImage();
        int maxDimension = Math.max(sprite.width(), sprite.height());

        // Animated sprites, sprites over MAX_SIZE, sprites whose image size differs from their
        // declared size, and non-RGBA images are never scaled; they report factor 1.
        if (accessor.polydium$frameCount() > 1
            || maxDimension > MAX_SIZE
            || original.getWidth() != sprite.width()
            || original.getHeight() != sprite.height()
            || original.format() != NativeImage.Format.RGBA
        ) {
            return 1;
        }

        // Largest power of two that keeps the longer side within MAX_SIZE. Example: for 48x16,
        // 1024/48=21 and highestOneBit gives 16, so the result is at most 768x256.
        return Integer.highestOneBit(MAX_SIZE / maxDimension);
    }

    @Unique
    private static void polydium$setImage(SpriteContentsAccessor accessor, NativeImage image) {
        // Width, height, original image and mip array are replaced together so the sprite's
        // reported size always matches its image.
        accessor.polydium$setWidth(image.getWidth());
        accessor.polydium$setHeight(image.getHeight());
        accessor.polydium$setOriginalImage(image);
        accessor.polydium$setByMipLevel(new NativeImage[] { image });
    }
}
