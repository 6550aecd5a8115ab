/*
 * Turns a drop-shadowed text draw into a deferred request. The two wrappers intercept the font's
 * shadow-flagged draw, one for plain strings and one for formatted sequences. When
 * polydium$singlePass accepts the draw, the pose is parked in SinglePassTextShadow and the wrapped
 * call is skipped. Otherwise the call runs unchanged and the pending slot is emptied afterwards,
 * so an offered pose can only be claimed by the output constructed next.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

import org.joml.Matrix4f;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SinglePassTextShadow;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Entry half of the single-pass text shadow: a qualifying drop-shadowed draw offers its pose to
 * {@link SinglePassTextShadow} and is not called through; any other draw is called through and
 * afterwards clears whatever pose is still pending.
 */
@Mixin(class_327.class)
public abstract class MixinSinglePassTextShadow {

    @WrapOperation(
        method = "method_27529(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;IIZ)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_1724(Ljava/lang/String;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)F")
    )
    private float polydium$singlePassString(
        class_327 font, String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
        class_4597 buffers, class_327.class_6415 mode, int background, int light,
        Operation<Float> original
    ) {
        // The short-circuit order matters: polydium$singlePass, which offers the pose as a side
        // effect, runs only when dropShadow is true.
        if (!dropShadow || !polydium$singlePass(pose, mode, background)) {
            try {
                return original.call(font, text, x, y, color, dropShadow, pose, buffers, mode, background, light);
            } finally {
                // This runs even when the draw throws, so a pose still pending afterwards cannot
                // be picked up by a later, unrelated output.
                SinglePassTextShadow.take();
            }
        }
        // The wrapped draw is skipped and the caller sees 0 in place of its float result; the pose
        // stays pending until the output half takes it.
        return 0;
    }

    @WrapOperation(
        method = "method_1723(Lnet/minecraft/class_5481;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27530(Lnet/minecraft/class_5481;FFIZLorg/joml/Matrix4f;Lnet/minecraft/class_4597;Lnet/minecraft/class_327$class_6415;II)F")
    )
    private float polydium$singlePassSequence(
        class_327 font, class_5481 text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
        class_4597 buffers, class_327.class_6415 mode, int background, int light,
        Operation<Float> original
    ) {
        // This makes the same decision as the string wrapper, applied to formatted sequences.
        if (!dropShadow || !polydium$singlePass(pose, mode, background)) {
            try {
                return original.call(font, text, x, y, color, dropShadow, pose, buffers, mode, background, light);
            } finally {
                SinglePassTextShadow.take();
            }
        }
        return 0;
    }

    /**
     * Offers the pose only when the toggle is on, there is no background color and the
     * display mode is not {@code field_33994}.
     */
    @Unique
    private static boolean polydium$singlePass(Matrix4f pose, class_327.class_6415 mode, int background) {
        // Example: with the toggle on, background 0 and any mode other than field_33994, the pose
        // is offered. Any nonzero background keeps the ordinary call-through path.
        if (PolydiumToggles.singlePassTextShadow && background == 0 && mode != class_327.class_6415.field_33994) {
            SinglePassTextShadow.offer(pose);
            return true;
        }
        return false;
    }
}
