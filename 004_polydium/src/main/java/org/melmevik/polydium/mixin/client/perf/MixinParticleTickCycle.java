/*
 * Wraps the Queue.iterator() call inside class_11938.method_74287 so CyclingParticleIterator.of
 * can supply its own iterator over the same queue.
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

/**
 * Replaces the particle queue iterator used while ticking a particle group with a {@link CyclingParticleIterator}
 * when one is available, falling back to the queue's own iterator otherwise.
 */
@Mixin(class_11938.class)
public abstract class MixinParticleTickCycle {

    @WrapOperation(method = "method_74287", at = @At(value = "INVOKE", target = "Ljava/util/Queue;iterator()Ljava/util/Iterator;"))
    private <P> Iterator<P> polydium$cycleQueue(Queue<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        // A null from CyclingParticleIterator.of means there is no cycling iterator for this
        // queue. The original call then runs unchanged, so ticking never depends on the cycling
        // path.
        return cycling != null ? cycling : original.call(particles);
    }

}
