/*
 * Swaps the iterators that particle_core's finalizeParticles opens over its particles for one from
 * CyclingParticleIterator whenever that class supplies one. Both wrappers fall back to the normal
 * iterator when of returns null. Priority 200000 is the lowest among the class_702 mixins here.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

import net.minecraft.class_702;

import org.melmevik.polydium.client.perf.CyclingParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = class_702.class, priority = 200000)
public abstract class MixinParticleCoreFinalizeCycle {
    /**
     * Two wrappers are needed because the iterator may be taken through Queue or through
     * Collection; require = 0 lets either call site be absent.
     */
    @WrapOperation(method = "finalizeParticles", at = @At(value = "INVOKE", target = "Ljava/util/Queue;iterator()Ljava/util/Iterator;"), require = 0)
    private <P> Iterator<P> polydium$cycleFinalizeQueue(Queue<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        return cycling != null ? cycling : original.call(particles);
    }

    /**
     * Same fallback as the Queue case: a null from of leaves the original iterator in use.
     */
    @WrapOperation(method = "finalizeParticles", at = @At(value = "INVOKE", target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"), require = 0)
    private <P> Iterator<P> polydium$cycleFinalizeCollection(Collection<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        return cycling != null ? cycling : original.call(particles);
    }
}
