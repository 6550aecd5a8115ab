/*
 * Swaps the iterator that method_74287 of class_11938 obtains from its particle queue, and keeps
 * no state of its own.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Iterator;
import java.util.Queue;

import net.minecraft.class_11938;

import org.melmevik.polydium.client.perf.CyclingParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Walks the particle queue through CyclingParticleIterator when it can handle the queue; otherwise the
// vanilla iterator is used.
@Mixin(class_11938.class)
public abstract class MixinParticleTickCycle {
    /**
     * Intercepts each Queue.iterator() call inside method_74287; original stands for that call.
     */
    @WrapOperation(method = "method_74287", at = @At(value = "INVOKE", target = "Ljava/util/Queue;iterator()Ljava/util/Iterator;"))
    private <P> Iterator<P> polydium$cycleQueue(Queue<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        // A null from CyclingParticleIterator.of means it declined this queue, so the vanilla call
        // runs unchanged.
        return cycling != null ? cycling : original.call(particles);
    }
}
