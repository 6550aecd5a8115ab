package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_11658;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the entity outline work in {@code method_62214} and {@code method_3254} when {@code field_61736} reports
 * no outlined entities. The flag is latched in {@code method_62214} so both places decide the same way.
 */
@Mixin(class_761.class)
public abstract class MixinEntityOutlineGate {
    @Shadow @Final private class_11658 field_61737;

    @Unique private boolean polydium$anyOutline;

    @ModifyExpressionValue(
            method = "method_62214",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_3270()Z"))
    private boolean polydium$clearOnlyWithOutlines(boolean hasPipelines) {
        this.polydium$anyOutline = this.field_61737.field_61736;
        return hasPipelines && this.polydium$anyOutline;
    }

    @ModifyExpressionValue(
            method = "method_3254",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_3270()Z"))
    private boolean polydium$blitOnlyWithOutlines(boolean hasPipelines) {
        return hasPipelines && this.polydium$anyOutline;
    }
}
