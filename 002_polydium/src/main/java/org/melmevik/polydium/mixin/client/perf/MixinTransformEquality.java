/*
 * Replaces the equals call in class_11280.method_71102 with a field-by-field comparison when both
 * sides are class_11283, so separately built records with equal contents count as the same. Any
 * other pairing falls back to the original equals.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Objects;

import net.minecraft.class_11280;
import net.minecraft.class_11282;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Compares two transforms by content instead of identity in {@code method_71102}, so equal
 * transforms are treated as the same.
 */
@Mixin(class_11280.class)
public class MixinTransformEquality {
    @WrapOperation(method = "method_71102",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_11280$class_11281;equals(Ljava/lang/Object;)Z"))
    private boolean polydium$sameTransform(class_11280.class_11281 last, Object data, Operation<Boolean> original) {
        // The cast through Object lets the pattern test compile against class_11281's static type.
        if ((Object) last instanceof class_11282.class_11283 a && data instanceof class_11282.class_11283 b) {
            // Identity is checked first as a shortcut. Objects.equals tolerates null fields.
            // Float.compare treats NaN as equal to NaN but 0.0f and -0.0f as different, unlike ==.
            return a == b
                    || Objects.equals(a.comp_4161(), b.comp_4161()) && Objects.equals(a.comp_4160(), b.comp_4160())
                    && Objects.equals(a.comp_4159(), b.comp_4159()) && Objects.equals(a.comp_4162(), b.comp_4162())
                    && Float.compare(a.comp_4163(), b.comp_4163()) == 0;
        }
        return original.call(last, data);
    }
}
