/*
 * Wraps the method_3352 call inside method_60904 so that it runs only when EnclosedFluid.enclosed
 * returns false for that position and fluid state. The @Share local holds one mutable position. It
 * is created on the first wrapped call of each method_60904 invocation and reused by every later
 * check in that invocation.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_4588;
import net.minecraft.class_776;
import net.minecraft.class_9810;

import org.melmevik.polydium.client.perf.EnclosedFluid;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Skips rendering fluid that EnclosedFluid reports as enclosed; one mutable
// neighbor position is shared across the calls of a single compile.
@Mixin(class_9810.class)
public abstract class MixinEnclosedFluid {

    @WrapWithCondition(
        method = "method_60904",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_776;method_3352(Lnet/minecraft/class_2338;Lnet/minecraft/class_1920;Lnet/minecraft/class_4588;Lnet/minecraft/class_2680;Lnet/minecraft/class_3610;)V"))
    private boolean polydium$skipEnclosedFluid(
        class_776 instance,
        class_2338 pos,
        class_1920 level,
        class_4588 consumer,
        class_2680 blockState,
        class_3610 fluidState,
        @Share("fluidNeighbor") LocalRef<class_2338.class_2339> neighborRef) {
        class_2338.class_2339 neighbor = neighborRef.get();
        // Shared locals start empty in each invocation of the target, so the first wrapped call
        // creates the position and stores it.
        if (neighbor == null) {
            neighbor = new class_2338.class_2339();
            neighborRef.set(neighbor);
        }
        // Returning false skips method_3352 entirely for this fluid.
        return !EnclosedFluid.enclosed(level, pos, fluidState, neighbor);
    }
}
