/*
 * Replaces the array that method_38151 gets from method_38166 with one long[7] per thread,
 * refilled from the node's six comp_ values on each call.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_6544;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net/minecraft/class_6544$class_6548")
public abstract class MixinClimateSearchScratch {

    // per-thread scratch array replacing the freshly allocated target array
    @Unique
    private static final ThreadLocal<long[]> polydium$target = ThreadLocal.withInitial(() -> new long[7]);

    @Redirect(method = "method_38151",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6544$class_6553;method_38166()[J"))
    private long[] polydium$scratchTarget(class_6544.class_6553 node) {
        // The same array comes back on every call on a thread, so its contents are only valid
        // until the next call on that thread.
        long[] out = polydium$target.get();
        out[0] = node.comp_112();
        out[1] = node.comp_113();
        out[2] = node.comp_114();
        out[3] = node.comp_115();
        out[4] = node.comp_116();
        out[5] = node.comp_117();
        return out;
    }
}
