/*
 * Copies the owning object's field_40542 into each class_12298 returned by method_76305, using the
 * flag added by MixinAnimatedSpriteOrderState.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.class_7764;

import org.melmevik.polydium.client.perf.AnimatedSpriteOrder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net/minecraft/class_7764$class_5790")
public abstract class MixinAnimatedSpriteOrderTexture {
    @Shadow
    @Final
    boolean field_40542;

    @ModifyReturnValue(method = "method_76305", at = @At("RETURN"))
    private class_7764.class_12298 polydium$markInterpolated(class_7764.class_12298 frame) {
        // A null result is returned unchanged; any non-null one can be cast because the other
        // mixin makes every class_12298 implement Interpolated.
        if (frame != null) ((AnimatedSpriteOrder.Interpolated) frame).polydium$interpolateFrames(field_40542);
        return frame;
    }
}
