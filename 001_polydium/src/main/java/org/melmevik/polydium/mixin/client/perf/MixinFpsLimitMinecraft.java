/*
 * Swaps the int constant 260 read in method_1523 for 1500.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_310.class)
public abstract class MixinFpsLimitMinecraft {
    // "Unlimited" moves along with the raised options ceiling
    @ModifyExpressionValue(method = "method_1523", at = @At(value = "CONSTANT", args = "intValue=260"))
    private int polydium$unlimitedCutoff(int original) {
        // Every occurrence of 260 in that method is matched, and the original value is ignored.
        return 1500;
    }
}
