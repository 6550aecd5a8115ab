/*
 * Intercepts the step in class_702.method_3057 that adds a new particle to its group, and lets
 * ParticleReservoir decide from the group's current size whether the add goes ahead. When the
 * reservoir refuses, the particle never enters the group, and the shadowed method_34022 adjusts
 * its limit by -1 so the count matches.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11938;
import net.minecraft.class_5878;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.melmevik.polydium.client.perf.ParticleReservoir;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Drops a new particle when the reservoir doesn't accept its group's current size, releasing the particle's group
 * limit slot instead of adding it.
 */
@Mixin(class_702.class)
public abstract class MixinParticleReservoirCap {

    @Shadow
    protected abstract void method_34022(class_5878 limit, int excess);

    @WrapOperation(method = "method_3057", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_11938;method_74285(Lnet/minecraft/class_703;)V"), require = 0)
    private void polydium$reservoirCap(class_11938<?> group, class_703 particle, Operation<Void> original) {
        // The reservoir's answer alone picks the branch, so each particle is either added once
        // through the original call or dropped. With require = 0, a missing target leaves vanilla
        // adding as usual.
        if (ParticleReservoir.accepts(group.method_74290())) {
            original.call(group, particle);
        } else {
            // Only particles whose method_34019 yields a limit change any count; a particle
            // without one is dropped with no further bookkeeping.
            particle.method_34019().ifPresent(limit -> this.method_34022(limit, -1));
        }
    }

}
