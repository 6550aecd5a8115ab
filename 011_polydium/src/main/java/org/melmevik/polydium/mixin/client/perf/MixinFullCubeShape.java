/*
 * Passes every shape returned by method_20538 inside method_26200 through FullCubeShape.canonical
 * before method_26200 uses it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_265;
import net.minecraft.class_4970;

import org.melmevik.polydium.client.perf.FullCubeShape;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands the face shape to FullCubeShape.canonical, so full faces can be
 * replaced by a shared canonical instance.
 */
@Mixin(class_4970.class_4971.class)
public abstract class MixinFullCubeShape {
    @ModifyExpressionValue(
        method = "method_26200",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_265;method_20538(Lnet/minecraft/class_2350;)Lnet/minecraft/class_265;")
    )
    private class_265 polydium$canonicalFullFace(class_265 shape) {
        // Whatever canonical returns replaces the value in the expression, so it must work
        // anywhere the original class_265 was used, including when canonical returns the input
        // unchanged.
        return FullCubeShape.canonical(shape);
    }
}
