/*
 * Advances SpriteMarkVersion each time a sprite animation state ticks, so code that caches sprite
 * marks against that version knows to recompute them.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.melmevik.polydium.client.perf.SpriteMarkVersion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bumps the sprite mark version on every animation tick.
 */
@Mixin(SpriteContents.AnimationState.class)
public abstract class MixinAnimatedSpriteMarksAnimationState {
    /**
     * At HEAD, so the bump comes before the tick's own work, on every call.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void polydium$invalidateSpriteMarks(CallbackInfo ci) {
        SpriteMarkVersion.bump();
    }
}
