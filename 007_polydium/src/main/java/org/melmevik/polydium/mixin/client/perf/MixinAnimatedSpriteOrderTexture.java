/*
 * Tags each non-null animation state created by an animated sprite texture with that texture's
 * interpolateFrames flag, read through AnimatedSpriteOrder.Interpolated.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.melmevik.polydium.client.perf.AnimatedSpriteOrder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

// see MixinAnimatedSpriteOrderState.
@Mixin(targets = "net.minecraft.client.renderer.texture.SpriteContents$AnimatedTexture")
public abstract class MixinAnimatedSpriteOrderTexture {
    @Shadow
    @Final
    boolean interpolateFrames;

    /**
     * Runs on the value createAnimationState returns; null passes through unchanged because there
     * is nothing to tag.
     */
    @ModifyReturnValue(method = "createAnimationState", at = @At("RETURN"))
    private SpriteContents.AnimationState polydium$markInterpolated(SpriteContents.AnimationState state) {
        if (state != null) {
            ((AnimatedSpriteOrder.Interpolated) state).polydium$interpolateFrames(interpolateFrames);
        }

        return state;
    }
}
