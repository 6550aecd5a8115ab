/*
 * Wraps the Queue.iterator() call in particle_core's finalizeParticles so that, whenever
 * DeadParticleIterator.of yields an iterator, the loop walks only what it returns; otherwise the
 * original iterator is used. Priority 200001 places it beside MixinParticleCoreFinalizeCycle,
 * which wraps the same call.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Iterator;
import java.util.Queue;

import net.minecraft.class_702;

import org.melmevik.polydium.client.perf.DeadParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = class_702.class, priority = 200001)
public abstract class MixinParticleCoreFinalizeDead {
    @WrapOperation(method = "finalizeParticles", at = @At(value = "INVOKE", target = "Ljava/util/Queue;iterator()Ljava/util/Iterator;"), require = 0)
    private <P> Iterator<P> polydium$deadOnlyFinalize(Queue<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> dead = DeadParticleIterator.of(particles);
        return dead != null ? dead : original.call(particles);
    }
}
