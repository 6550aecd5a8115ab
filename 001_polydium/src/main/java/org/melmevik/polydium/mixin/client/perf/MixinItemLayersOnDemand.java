/*
 * Changes class_10444 construction so that the one-element class_10446 array gets null instead of
 * a newly built record. That array is then replaced by a single shared zero-length array. The two
 * constructor hooks depend on each other, because the null from the first is what the second tests
 * for. Reads of field_55340 in method_65610 turn the zero-length array into
 * UntouchedItemLayer.LAYERS.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_10444;

import org.objectweb.asm.Opcodes;
import org.melmevik.polydium.client.perf.UntouchedItemLayer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips allocating the first layer record at construction and shares one empty layer array instead;
 * reads of the untouched array see UntouchedItemLayer's layers.
 */
@Mixin(class_10444.class)
public abstract class MixinItemLayersOnDemand {
    /**
     * This array is shared by every instance that skipped its first record. Its zero length is the
     * marker that the method_65610 hook checks.
     */
    @Unique
    private static final class_10444.class_10446[] POLYDIUM_NO_LAYERS = new class_10444.class_10446[0];

    @Shadow private class_10444.class_10446[] field_55340;

    @WrapOperation(
        method = "<init>",
        at = @At(value = "NEW", target = "(Lnet/minecraft/class_10444;)Lnet/minecraft/class_10444$class_10446;")
    )
    private class_10444.class_10446 polydium$deferFirstLayer(class_10444 owner, Operation<class_10444.class_10446> original) {
        // The original constructor is never invoked here, so no record is allocated for the
        // array's first slot.
        return null;
    }

    @WrapOperation(
        method = "<init>",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_10444;field_55340:[Lnet/minecraft/class_10444$class_10446;", opcode = Opcodes.PUTFIELD)
    )
    private void polydium$shareNoLayers(class_10444 owner, class_10444.class_10446[] deferred, Operation<Void> original) {
        // The swap happens only for an array of exactly one null element. Any other array, such as
        // one of length two or one holding a non-null record, is written unchanged through the
        // original PUTFIELD.
        if (deferred.length == 1 && deferred[0] == null) this.field_55340 = POLYDIUM_NO_LAYERS;
        else original.call(owner, deferred);
    }

    @ModifyExpressionValue(
        method = "method_65610",
        at = @At(value = "FIELD", target = "Lnet/minecraft/class_10444;field_55340:[Lnet/minecraft/class_10444$class_10446;", opcode = Opcodes.GETFIELD)
    )
    private class_10444.class_10446[] polydium$untouchedFirstLayer(class_10444.class_10446[] layers) {
        // A zero-length array is always read as UntouchedItemLayer.LAYERS; every non-empty array
        // is returned as it is.
        return layers.length == 0 ? UntouchedItemLayer.LAYERS : layers;
    }
}
