package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_12250;
import net.minecraft.class_1921;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * For the default texture transform ({@code field_64068}), {@code method_60895} gets one shared identity matrix
 * instead of calling the transform's matrix getter; any other transform keeps vanilla.
 */
@Mixin(value = class_1921.class, priority = 1100)
public class MixinDefaultTextureMatrix {
    @Unique private static final Matrix4f POLYDIUM_IDENTITY = new Matrix4f();

    @WrapOperation(method = "method_60895",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_12250;method_76030()Lorg/joml/Matrix4f;"))
    private Matrix4f polydium$sharedIdentity(class_12250 set, Operation<Matrix4f> original) {
        return set == class_12250.field_64068 ? POLYDIUM_IDENTITY : original.call(set);
    }
}
