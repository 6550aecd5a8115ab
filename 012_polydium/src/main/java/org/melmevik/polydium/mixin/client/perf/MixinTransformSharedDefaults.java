/*
 * Inside DynamicUniforms.writeTransform, copies of default inputs are swapped for shared constants
 * from TransformWrites: an all-ones colour, an all-zero offset and an identity texture matrix. Any
 * other value still gets a fresh copy from the original constructor. The same instances are handed
 * out on every call, so anything writing into them would change them for every later transform.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.melmevik.polydium.client.perf.TransformWrites;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DynamicUniforms.class)
public abstract class MixinTransformSharedDefaults {
    @WrapOperation(
            method = "writeTransform",
            at = @At(value = "NEW", target = "(Lorg/joml/Vector4fc;)Lorg/joml/Vector4f;"))
    private Vector4f polydium$sharedWhite(Vector4fc color, Operation<Vector4f> original) {
        // Floats are compared exactly: (1, 1, 1, 1) matches, but a component of 0.999 still gets a
        // copy.
        return color.x() == 1 && color.y() == 1 && color.z() == 1 && color.w() == 1
                ? TransformWrites.WHITE
                : original.call(color);
    }

    @WrapOperation(
            method = "writeTransform",
            at = @At(value = "NEW", target = "(Lorg/joml/Vector3fc;)Lorg/joml/Vector3f;"))
    private Vector3f polydium$sharedZero(Vector3fc offset, Operation<Vector3f> original) {
        // Java's == treats -0.0f as equal to 0, so an offset of negative zeros also maps to the
        // shared ZERO.
        return offset.x() == 0 && offset.y() == 0 && offset.z() == 0
                ? TransformWrites.ZERO
                : original.call(offset);
    }

    /**
     * Ordinal 1 picks the second Matrix4f copy in writeTransform, so the first one is left alone.
     */
    @WrapOperation(
            method = "writeTransform",
            at = @At(value = "NEW", target = "(Lorg/joml/Matrix4fc;)Lorg/joml/Matrix4f;",
                     ordinal = 1))
    private Matrix4f polydium$sharedIdentity(Matrix4fc textureMatrix, Operation<Matrix4f> original) {
        // Only the PROPERTY_IDENTITY bit is checked: a matrix holding identity values without that
        // bit set is still copied.
        return (textureMatrix.properties() & Matrix4f.PROPERTY_IDENTITY) != 0
                ? TransformWrites.IDENTITY
                : original.call(textureMatrix);
    }
}
