package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_8189;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the brushable block renderer ({@code class_8189}) for block entities whose block state has the
 * {@code field_42836} property at 0, by handing the dispatcher no renderer for them.
 */
@Mixin(class_824.class)
public abstract class MixinBrushableBlockSkip {

    @ModifyExpressionValue(method = "method_74348", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_824;method_3550(Lnet/minecraft/class_2586;)Lnet/minecraft/class_827;"))
    private class_827<?, ?> polydium$skipUndustedBrushable(class_827<?, ?> renderer, @Local(argsOnly = true) class_2586 blockEntity) {
        if (renderer != null && renderer.getClass() == class_8189.class) {
            class_2680 state = blockEntity.method_11010();

            if (state.method_28498(class_2741.field_42836) && state.method_11654(class_2741.field_42836) == 0) {
                return null;
            }
        }

        return renderer;
    }
}
