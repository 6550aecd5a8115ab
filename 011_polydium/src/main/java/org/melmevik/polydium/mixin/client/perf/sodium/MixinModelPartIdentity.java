package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the matrix push/pop for model parts that have no transform.
 */
@Mixin(class_630.class)
public abstract class MixinModelPartIdentity {

    @Shadow public float field_3657;
    @Shadow public float field_3656;
    @Shadow public float field_3655;
    @Shadow public float field_3654;
    @Shadow public float field_3675;
    @Shadow public float field_3674;

    @Shadow public float field_37938;
    @Shadow public float field_37939;
    @Shadow public float field_37940;

    @WrapOperation(
            method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22903()V")
    )
    private void polydium$skipIdentityPush(
            class_4587 poseStack,
            Operation<Void> original,
            @Share("polydium$identity") LocalBooleanRef identity
    ) {
        if (((Object) this).getClass() == class_630.class
                && field_3657 == 0.0F && field_3656 == 0.0F && field_3655 == 0.0F
                && field_3654 == 0.0F && field_3675 == 0.0F && field_3674 == 0.0F
                && field_37938 == 1.0F && field_37939 == 1.0F && field_37940 == 1.0F) {
            identity.set(true);
        } else {
            original.call(poseStack);
        }
    }

    @WrapOperation(
            method = "method_22699(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;III)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22909()V")
    )
    private void polydium$skipIdentityPop(
            class_4587 poseStack,
            Operation<Void> original,
            @Share("polydium$identity") LocalBooleanRef identity
    ) {
        if (!identity.get()) {
            original.call(poseStack);
        }
    }
}
