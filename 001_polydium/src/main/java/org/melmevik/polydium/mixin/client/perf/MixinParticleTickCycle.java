/*
 * Replaces the Collection.iterator() call inside method_3048 of class_702 with an iterator from
 * CyclingParticleIterator whenever that helper supplies one.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Collection;
import java.util.Iterator;

import net.minecraft.class_702;

import org.melmevik.polydium.client.perf.CyclingParticleIterator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_702.class)
public abstract class MixinParticleTickCycle {
    @WrapOperation(method = "method_3048", at = @At(value = "INVOKE", target = "Ljava/util/Collection;iterator()Ljava/util/Iterator;"))
    private <P> Iterator<P> polydium$cycleQueue(Collection<P> particles, Operation<Iterator<P>> original) {
        Iterator<P> cycling = CyclingParticleIterator.of(particles);
        // A null from CyclingParticleIterator.of means no cycling iterator applies to this
        // collection, so the collection's own iterator is used.
        return cycling != null ? cycling : original.call(particles);
    }
}
