/*
 * Wraps the method_8316 lookup at pos inside class_638.method_2943. When method_27982 on the level
 * returns false, the result comes from method_26227 on a class_2680 local of that method. When it
 * returns true, the wrapped lookup runs unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_638.class)
public abstract class MixinAnimateTickFluid {
    @WrapOperation(method = "method_2943", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_638;method_8316(Lnet/minecraft/class_2338;)Lnet/minecraft/class_3610;"))
    private class_3610 polydium$fluidFromState(class_638 level, class_2338 pos, Operation<class_3610> original, @Local(ordinal = 0) class_2680 state) {
        // Takes the fluid from the block state already looked up instead of querying the level again.
        if (level.method_27982()) return original.call(level, pos);
        return state.method_26227();
    }
}
