/*
 * Wraps the method_60819 call inside method_60893 of the nested class_4597$class_4598 and holds
 * SortCentroidScope.discarded true for exactly the span of that call. @Pseudo keeps the mixin from
 * failing if the named target cannot be resolved.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_8251;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.melmevik.polydium.client.perf.SortCentroidScope;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Flags the sort done while drawing a buffered mesh, so the centroid pool knows
 * the mesh is discarded right after.
 */
@Pseudo
@Mixin(targets = "net/minecraft/class_4597$class_4598")
public class MixinSortCentroidScope {

    @WrapOperation(
            method = "method_60893(Lnet/minecraft/class_1921;Lnet/minecraft/class_287;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9801;method_60819(Lnet/minecraft/class_9799;Lnet/minecraft/class_8251;)Lnet/minecraft/class_9801$class_9802;")
    )
    private class_9801.class_9802 polydium$markDiscarded(class_9801 mesh, class_9799 buffer, class_8251 sorting,
                                                        Operation<class_9801.class_9802> original) {
        // Set before the call so that code reached from method_60819 already sees the flag.
        SortCentroidScope.discarded = true;
        try {
            return original.call(mesh, buffer, sorting);
        } finally {
            // The finally block resets the flag even if the call throws, so later sorts outside
            // this scope never see a stale true. Because discarded is a single static field, every
            // caller shares it.
            SortCentroidScope.discarded = false;
        }
    }
}
