/*
 * Changes how the mount-opacity hook's setOpacity builds its colour. The call that builds a colour
 * from four float channels is replaced. The int colour passed to setOpacity is kept, and only its
 * alpha is multiplied by the given alpha.
 */
package org.melmevik.polydium.mixin.client.compat.mountopacity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "dev.microcontrollers.mountopacity.hook.EntityHook", remap = false)
public abstract class MixinMountOpacityAlpha {
    /**
     * The red, green and blue floats and the original call are ignored, so all colour channels
     * come from the int argument.
     */
    @WrapOperation(method = "setOpacity(I)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/ARGB;colorFromFloat(FFFF)I", remap = true), remap = false)
    private static int polydium$multiplyAlpha(float alpha, float red, float green, float blue, Operation<Integer> original, @Local(argsOnly = true) int color) {
        return ARGB.multiplyAlpha(color, alpha);
    }
}
