/*
 * Precomputes one class_243 per class_2350 value. For each vector construction in method_23174, it
 * returns the entry for state.field_53438 instead, but only when all three components are exactly
 * equal.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_10040;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_915;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_915.class)
public abstract class MixinItemFrameRenderOffset {
    @Unique
    private static final class_243[] polydium$OFFSETS = polydium$offsets();

    /** Returns a shared precomputed offset per direction when it matches the
     * requested vector exactly; otherwise a new vector is created as usual. */
    @WrapOperation(
        method = "method_23174(Lnet/minecraft/class_10040;)Lnet/minecraft/class_243;",
        at = @At(value = "NEW", target = "(DDD)Lnet/minecraft/class_243;")
    )
    private class_243 polydium$sharedRenderOffset(double x, double y, double z, Operation<class_243> original, @Local(argsOnly = true) class_10040 state) {
        // Indexing by ordinal works because polydium$offsets fills the array in ordinal order,
        // with one slot per enum constant.
        class_243 offset = polydium$OFFSETS[state.field_53438.ordinal()];
        return offset.field_1352 == x && offset.field_1351 == y && offset.field_1350 == z
            ? offset
            : original.call(x, y, z);
    }

    @Unique
    private static class_243[] polydium$offsets() {
        class_2350[] directions = class_2350.values();
        class_243[] offsets = new class_243[directions.length];
        for (class_2350 direction : directions)
            offsets[direction.ordinal()] = new class_243(direction.method_10148() * 0.3F, -0.25, direction.method_10165() * 0.3F);

        return offsets;
    }
}
