package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.melmevik.polydium.client.perf.SpriteMarkVersion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bumps the sprite mark version on every animated sprite tick, so sodium
 * re-walks its render lists to mark animations.
 */
@Mixin(SpriteContents.AnimationState.class)
public abstract class MixinAnimatedSpriteMarksAnimationState {
    @Inject(method = "tick", at = @At("HEAD"))
    private void polydium$invalidateSpriteMarks(CallbackInfo ci) {
        SpriteMarkVersion.bump();
    }
}
