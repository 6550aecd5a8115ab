/*
 * Post-processes the boolean results of two identifier checks: a character check also accepts A to
 * Z, and a path check rejects DUMMY.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Accepts uppercase letters in identifier paths while still treating the path
 * {@code DUMMY} as invalid.
 */
@Mixin(class_2960.class)
public abstract class MixinIrisUppercasePaths {
    @ModifyReturnValue(method = "method_20208", at = @At("RETURN"))
    private static boolean polydium$keepDummyInvalid(boolean valid, @Local(argsOnly = true) String path) {
        // Only narrows the result, and the comparison is case-sensitive, so dummy is unaffected.
        return valid && !"DUMMY".equals(path);
    }

    @ModifyReturnValue(method = "method_29184", at = @At("RETURN"))
    private static boolean polydium$allowUppercase(boolean valid, @Local(argsOnly = true) char c) {
        // Only widens the result, so for example 'Q' now passes.
        return valid || c >= 'A' && c <= 'Z';
    }
}
