/*
 * Wraps the iterator() calls that ParticleEngine.finalizeParticles makes on its particle
 * containers, asking CyclingParticleIterator for a replacement and falling back to the wrapped
 * call whenever it returns null.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

import net.minecraft.client.particle.ParticleEngine;

import org.melmevik.polydium.client.perf.CyclingParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the finalize pass iterate with a cycling iterator when
 * {@link CyclingParticleIterator} provides one; otherwise the original
 * iterator is used.
 */
@Mixin(value = ParticleEngine.class, priority = 200_000)
public abstract class MixinParticleCoreFinalizeCycle {

    /**
     * Matches every Queue.iterator() call in finalizeParticles, and require = 0 lets the mixin
     * load even when no call site matches.
     */
    @WrapOperation(
        method = "finalizeParticles",
        at = @At(value = "INVOKE", target = "Ljava/util/Queue;iterator()Ljava/util/Iterator;"),
        require = 0
    )
    private <P> Iterator<P> polydium$cycleFinalizeQueue(Queue<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        // A null result means no cycling iterator is offered, so original.call keeps the untouched
        // behaviour and any other wrappers in the chain.
        return cycling != null ? cycling : original.call(particles);
    }

    /**
     * Covers call sites typed as Collection rather than Queue, which the Queue-targeted wrapper
     * above would not match.
     */
    @WrapOperation(
        method = "finalizeParticles",
        at = @At(value = "INVOKE", target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"),
        require = 0
    )
    private <P> Iterator<P> polydium$cycleFinalizeCollection(Collection<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        // Follows the same null fallback as the Queue variant.
        return cycling != null ? cycling : original.call(particles);
    }

}
