/*
 * Answers the Matrix4f construction in method_70917 with one static matrix reset by identity(), so
 * no new Matrix4f is allocated there.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11243;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the per-call Matrix4f allocation with a single shared matrix that
 * is reset to identity on each call.
 */
@Mixin(class_11243.class)
public class MixinGuiGlyphMatrixReuse {
    @Unique private static final Matrix4f POLYDIUM_SCRATCH = new Matrix4f();

    @WrapOperation(
        method = "method_70917",
        at = @At(value = "NEW", target = "()Lorg/joml/Matrix4f;")
    )
    private Matrix4f polydium$reuseMatrix(Operation<Matrix4f> original) {
        // Every call returns the same instance, so a matrix obtained from an earlier call gets
        // reset by the next one and must not be held across calls.
        return POLYDIUM_SCRATCH.identity();
    }
}
