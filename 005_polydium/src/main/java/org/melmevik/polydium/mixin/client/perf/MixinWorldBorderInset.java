/*
 * Adds 0.01 to each minimum read (method_11976, method_11958) and subtracts 0.01 from each maximum
 * read (method_11963, method_11977) inside method_67551 and method_67550. Each min–max span
 * shrinks by 0.02, so -100 and 100 become -99.99 and 99.99. Only the values seen inside those two
 * methods change.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_9978;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Moves the world border bounds read in method_67551 and method_67550 inward by 0.01 on each side.
 */
@Mixin(class_9978.class)
public abstract class MixinWorldBorderInset {
    @ModifyExpressionValue(method = {"method_67551", "method_67550"}, at = {@At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11976()D"),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11958()D")})
    private double polydium$insetMin(double min) {
        return min + 0.01;
    }

    @ModifyExpressionValue(method = {"method_67551", "method_67550"}, at = {@At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11963()D"),
            @At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11977()D")})
    private double polydium$insetMax(double max) {
        return max - 0.01;
    }
}
