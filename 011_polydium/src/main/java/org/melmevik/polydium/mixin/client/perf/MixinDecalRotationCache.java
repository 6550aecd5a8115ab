package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_2350;
import net.minecraft.class_4583;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code method_22914} asks the direction for its rotation quaternion on every call. The value depends only on
 * the direction, so one quaternion per direction is computed up front with vanilla's own call and handed out
 * instead.
 */
@Mixin(class_4583.class)
public abstract class MixinDecalRotationCache {
    @Unique private static final Quaternionf[] polydium$ROTATIONS = polydium$rotations();

    @WrapOperation(
            method = "method_22914",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2350;method_23224()Lorg/joml/Quaternionf;"))
    private Quaternionf polydium$cachedRotation(class_2350 direction, Operation<Quaternionf> original) {
        return polydium$ROTATIONS[direction.ordinal()];
    }

    @Unique
    private static Quaternionf[] polydium$rotations() {
        class_2350[] values = class_2350.values();
        Quaternionf[] rotations = new Quaternionf[values.length];
        for (class_2350 direction : values) {
            rotations[direction.ordinal()] = direction.method_23224();
        }
        return rotations;
    }
}
