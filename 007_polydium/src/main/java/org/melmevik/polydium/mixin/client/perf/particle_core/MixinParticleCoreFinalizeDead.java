package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Iterator;
import java.util.Queue;

import net.minecraft.client.particle.ParticleEngine;

import org.melmevik.polydium.client.perf.DeadParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the finalize pass walk the iterator from {@link DeadParticleIterator}
 * when it provides one. When it returns null the original iterator is used.
 */
@Mixin(value = ParticleEngine.class, priority = 200_001)
public abstract class MixinParticleCoreFinalizeDead {

    @WrapOperation(
        method = "finalizeParticles",
        at = @At(value = "INVOKE", target = "Ljava/util/Queue;iterator()Ljava/util/Iterator;"),
        require = 0
    )
    private <P> Iterator<P> polydium$deadOnlyFinalize(Queue<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> dead = DeadParticleIterator.of(particles);
        return dead != null ? dead : original.call(particles);
    }

}
