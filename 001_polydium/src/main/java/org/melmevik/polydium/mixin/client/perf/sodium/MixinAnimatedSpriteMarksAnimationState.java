/*
 * Calls SpriteMarkVersion.bump at the head of method_45824 on class_7764's nested class_7765, once
 * per call and before the method body runs.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.melmevik.polydium.client.perf.SpriteMarkVersion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_7764$class_7765")
public abstract class MixinAnimatedSpriteMarksAnimationState {
    @Inject(method = "method_45824", at = @At("HEAD"))
    private void polydium$invalidateSpriteMarks(CallbackInfo ci) {
        SpriteMarkVersion.bump();
    }
}
