/*
 * Widens Identifier path checks so uppercase letters pass, while the exact path "DUMMY" is always
 * rejected.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Identifier.class)
public abstract class MixinIrisUppercasePaths {
    @ModifyReturnValue(method = "isValidPath", at = @At("RETURN"))
    private static boolean polydium$keepDummyInvalid(boolean valid, @Local(argsOnly = true) String path) {
        // Example: "DUMMY" gives false even though uppercase is now allowed, while "dummy" keeps
        // the original result.
        return valid && !"DUMMY".equals(path);
    }

    @ModifyReturnValue(method = "validPathChar", at = @At("RETURN"))
    private static boolean polydium$allowUppercase(boolean valid, @Local(argsOnly = true) char c) {
        // Only ASCII 'A' to 'Z' are added, so characters such as 'É' keep the original verdict.
        return valid || c >= 'A' && c <= 'Z';
    }
}
