/*
 * Wraps each Collection.iterator() call inside class_702's finalizeParticles so the collection can
 * be walked by a CyclingParticleIterator instead of its own iterator. With require = 0, the mixin
 * still loads when that call site is not found.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;
import java.util.Iterator;

import net.minecraft.class_702;

import org.melmevik.polydium.client.perf.CyclingParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = class_702.class, priority = 200000)
public abstract class MixinParticleCoreFinalizeCycle {
    @WrapOperation(
        method = "finalizeParticles",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"
        ),
        require = 0
    )
    private <P> Iterator<P> polydium$cycleFinalizeCollection(
        Collection<P> particles,
        Operation<Iterator<P>> original
    ) {
        // A null from CyclingParticleIterator.of falls back to the original iterator() call, so
        // any collection it returns nothing for is walked as before.
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        return cycling != null ? cycling : original.call(particles);
    }
}
