/*
 * Swaps the two per-face objects created in CullFewerLeaves.shouldCullSide for writes into a
 * per-thread pair of class_2338.class_2339 instances. Slot 0 receives the scaled normal and slot 1
 * the neighbour position, so the neighbour step can read slot 0 while it writes slot 1. Each
 * returned value is the shared scratch object itself, which the next call on the same thread
 * overwrites.
 */
package org.melmevik.polydium.mixin.client.perf.cullfewerleaves;

import net.minecraft.class_2338;
import net.minecraft.class_2382;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Optional optimisation for Cull Fewer Leaves (pseudo-mixin, require = 0): shouldCullSide scales
 * the face normal and offsets the block position on every face, allocating a new position each
 * time. Two thread-local scratch positions are reused instead. A scale of 1 is passed straight
 * through to the original call.
 */
@Pseudo
@Mixin(targets = "dev/microcontrollers/cullfewerleaves/CullFewerLeaves", remap = false)
public abstract class MixinLeafCullScratchPos {

    /**
     * The pair is created on a thread's first get(), so two threads never share scratch objects.
     */
    @Unique
    private static final ThreadLocal<class_2338.class_2339[]> polydium$scratch =
            ThreadLocal.withInitial(() -> new class_2338.class_2339[]{
                    new class_2338.class_2339(), new class_2338.class_2339()});

    @Redirect(method = "shouldCullSide",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_2382;method_35862(I)Lnet/minecraft/class_2382;",
                    remap = true),
            remap = false, require = 0)
    private static class_2382 polydium$scaledNormal(class_2382 normal, int scale) {
        // A scale of 1 takes the original call and touches no scratch slot.
        if (scale == 1) {
            return normal.method_35862(scale);
        }
        // For example, normal (0, 1, 0) at scale 2 writes (0, 2, 0) into slot 0 through
        // method_10103.
        return polydium$scratch.get()[0].method_10103(
                normal.method_10263() * scale,
                normal.method_10264() * scale,
                normal.method_10260() * scale);
    }

    @Redirect(method = "shouldCullSide",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_2338;method_10081(Lnet/minecraft/class_2382;)Lnet/minecraft/class_2338;",
                    remap = true),
            remap = false, require = 0)
    private static class_2338 polydium$neighbor(class_2338 pos, class_2382 offset) {
        // Writing slot 1 leaves an offset held in slot 0, as returned by the redirect above,
        // intact while it is read.
        return polydium$scratch.get()[1].method_35831(pos, offset);
    }
}
