/*
 * Gives every SpriteContents an int upscale factor through UpscaledSprite, starting at 1 for an
 * unscaled sprite. The sprite upscaling mixin sets it to the applied factor and resets it to 1
 * when it restores the original image.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.melmevik.polydium.client.perf.UpscaledSprite;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SpriteContents.class)
public abstract class MixinSpriteContentsUpscale implements UpscaledSprite {

    @Unique private int polydium$upscale = 1;

    @Override
    public int polydium$upscale() {
        return polydium$upscale;
    }

    @Override
    public void polydium$setUpscale(int factor) {
        polydium$upscale = factor;
    }
}
