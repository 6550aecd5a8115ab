/*
 * Inside class_1921.method_60895, swaps three freshly built values for shared instances: the
 * matrix of the default transform field_64068, an all-ones Vector4f and any zero-argument
 * Vector3f.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_12250;
import net.minecraft.class_1921;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.melmevik.polydium.client.perf.TransformWrites;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = class_1921.class, priority = 1100)
public class MixinDefaultTextureMatrix {
    @Unique
    private static final Matrix4f POLYDIUM_IDENTITY = new Matrix4f();

    @WrapOperation(method = "method_60895", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_12250;method_76030()Lorg/joml/Matrix4f;"))
    private Matrix4f polydium$sharedIdentity(final class_12250 transform, final Operation<Matrix4f> original) {
        // Matched by reference; any other transform still gets its matrix from the original call.
        if (transform == class_12250.field_64068) return POLYDIUM_IDENTITY;
        return original.call(transform);
    }

    /**
     * require = 0 lets this wrap, like the next one, apply nowhere without failing if no such
     * constructor call exists.
     */
    @WrapOperation(method = "method_60895", at = @At(value = "NEW", target = "(FFFF)Lorg/joml/Vector4f;"), require = 0)
    private Vector4f polydium$sharedWhite(final float r, final float g, final float b, final float a,
                                          final Operation<Vector4f> original) {
        // Only exactly 1, 1, 1, 1 is shared; any other colour is still constructed.
        if (r == 1.0f && g == 1.0f && b == 1.0f && a == 1.0f) return TransformWrites.WHITE;
        return original.call(r, g, b, a);
    }

    @WrapOperation(method = "method_60895", at = @At(value = "NEW", target = "()Lorg/joml/Vector3f;"), require = 0)
    private Vector3f polydium$sharedZero(final Operation<Vector3f> original) {
        // The original is never called, so every no-argument Vector3f in the method is the same
        // TransformWrites.ZERO object.
        return TransformWrites.ZERO;
    }
}
