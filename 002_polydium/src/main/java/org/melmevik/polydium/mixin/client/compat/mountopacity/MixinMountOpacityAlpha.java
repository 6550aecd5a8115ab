/*
 * Wraps the method_61318 call inside setOpacity and never calls the original, so the red, green
 * and blue arguments are dropped. The result comes from the setOpacity argument color: its
 * method_65100 value times alpha, passed with color to method_71346. @Pseudo lets the mixin apply
 * only when that target class exists.
 */
package org.melmevik.polydium.mixin.client.compat.mountopacity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_9848;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Multiplies the colour's existing alpha by MountOpacity's alpha instead of replacing the colour. */
@Pseudo
@Mixin(targets = "dev/microcontrollers/mountopacity/hook/EntityHook", remap = false)
public abstract class MixinMountOpacityAlpha {
    @WrapOperation(
        method = "setOpacity(I)I",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9848;method_61318(FFFF)I", remap = true),
        remap = false
    )
    private static int polydium$multiplyAlpha(
        float alpha, float red, float green, float blue, Operation<Integer> original,
        @Local(argsOnly = true) int color
    ) {
        return class_9848.method_71346(class_9848.method_65100(color) * alpha, color);
    }
}
