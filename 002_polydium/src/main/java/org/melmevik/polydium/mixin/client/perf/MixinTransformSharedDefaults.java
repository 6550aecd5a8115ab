/*
 * Inside class_11282.method_71106, intercepts the constructor copies of a colour, an offset and
 * the second matrix, returning TransformWrites' shared constants for the common defaults. Matching
 * values thus share one instance instead of getting a fresh copy each call. Because every such
 * transform holds the same object, a change to one shared constant would show up in all of them.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11282;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.melmevik.polydium.client.perf.TransformWrites;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the copies of a white color, a zero offset and an identity texture matrix made in
 * {@code method_71106} with the shared instances of {@link TransformWrites}; any other value still
 * gets its own copy.
 */
@Mixin(class_11282.class)
public abstract class MixinTransformSharedDefaults {
    @WrapOperation(method = "method_71106",
            at = @At(value = "NEW", target = "(Lorg/joml/Vector4fc;)Lorg/joml/Vector4f;"))
    private Vector4f polydium$sharedWhite(Vector4fc color, Operation<Vector4f> original) {
        // Exact float comparison, so a colour of (1, 1, 1, 0.999) still gets its own copy.
        return color.x() == 1 && color.y() == 1 && color.z() == 1 && color.w() == 1 ? TransformWrites.WHITE : original.call(color);
    }

    @WrapOperation(method = "method_71106",
            at = @At(value = "NEW", target = "(Lorg/joml/Vector3fc;)Lorg/joml/Vector3f;"))
    private Vector3f polydium$sharedZero(Vector3fc offset, Operation<Vector3f> original) {
        // -0.0f == 0 is true, so a negative-zero offset also maps to the shared ZERO.
        return offset.x() == 0 && offset.y() == 0 && offset.z() == 0 ? TransformWrites.ZERO : original.call(offset);
    }

    @WrapOperation(method = "method_71106",
            at = @At(value = "NEW", target = "(Lorg/joml/Matrix4fc;)Lorg/joml/Matrix4f;", ordinal = 1))
    private Matrix4f polydium$sharedIdentity(Matrix4fc textureMatrix, Operation<Matrix4f> original) {
        // ordinal = 1 targets only the second Matrix4f copy in the method. Identity is detected
        // through JOML's property flag, so a matrix holding identity values without that flag set
        // is still copied.
        return (textureMatrix.properties() & Matrix4fc.PROPERTY_IDENTITY) != 0 ? TransformWrites.IDENTITY : original.call(textureMatrix);
    }
}
