/*
 * Replaces the quaternion allocation in method_3074 with one static instance. It is reset to
 * identity on each call, so it starts in the state a new Quaternionf would have.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_3940;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

// Reuses one quaternion, reset to identity, instead of allocating a new one on every call
@Mixin(class_3940.class)
public class MixinParticleRotationReuse {
    /**
     * Shared by every instance and call. Each call resets and overwrites it, so it holds nothing
     * that matters between calls.
     */
    @Unique
    private static final Quaternionf polydium$ROTATION = new Quaternionf();

    @WrapOperation(
        method = "method_3074(Lnet/minecraft/class_4588;Lnet/minecraft/class_4184;F)V",
        at = @At(value = "NEW", target = "()Lorg/joml/Quaternionf;")
    )
    private Quaternionf polydium$reuseRotation(Operation<Quaternionf> original) {
        // identity() resets the quaternion in place and returns the same object.
        return polydium$ROTATION.identity();
    }
}
