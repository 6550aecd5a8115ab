/*
 * Lets a particle tick on class_702 run ahead on futures and be finished later through
 * ParticleTickOverlap. Each entry point that reads particles calls complete first, and
 * method_3057's queue checks hold back tail work while a tick is pending. polydium$finishTick then
 * joins the futures, hands each result to particle_core's finalizeParticles, updates field_3837,
 * moves queued particles into their groups and drains particle lights.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_11938;
import net.minecraft.class_3999;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_733;

import org.melmevik.polydium.client.perf.ParticleLightBatch;
import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_702.class, priority = 200002)
public abstract class MixinParticleTickOverlap implements ParticleTickOverlap.Finisher {
    @Shadow @Final private Queue<class_733> field_3837;
    @Shadow @Final private Queue<class_703> field_3836;
    @Shadow @Final private Map<class_3999, class_11938<?>> field_3830;
    @Shadow private class_11938<?> method_74281(class_3999 type) { throw new AssertionError(); }

    /**
     * order = 900 runs this ahead of default-order injectors (1000) at the same heads, so they see
     * a completed tick.
     */
    @Inject(method = {"method_3057", "method_74283", "method_3045", "method_48015"}, at = @At("HEAD"), order = 900)
    private void polydium$finishPendingTick(CallbackInfo ci) { ParticleTickOverlap.complete(); }

    @Inject(method = "method_3052", at = @At("HEAD"))
    private void polydium$finishBeforeCount(CallbackInfoReturnable<String> cir) { ParticleTickOverlap.complete(); }

    /**
     * Every Queue.isEmpty call in method_3057 is wrapped: while a tick is pending each queue reads
     * as empty, so the tail skips that work and polydium$finishTick does it over field_3837 and
     * field_3836 later.
     */
    @WrapOperation(method = "method_3057", at = @At(value = "INVOKE", target = "Ljava/util/Queue;isEmpty()Z", remap = false))
    private boolean polydium$deferTail(Queue<?> queue, Operation<Boolean> original) {
        return ParticleTickOverlap.pending() || original.call(queue);
    }

    /**
     * Looked up on the first finish and reused for every later call.
     */
    @Unique private static MethodHandle polydium$finalize;

    @Override
    public void polydium$finishTick(CompletableFuture<?>[] futures) {
        try {
            // Joining all futures first sends a failure from any of them to
            // ParticleTickOverlap.fail before any result is finalized.
            CompletableFuture.allOf(futures).join();
            MethodHandle finalize = polydium$finalize;
            if (finalize == null) {
                // finalizeParticles takes particle_core's own result type, so it is looked up reflectively
                Class<?> results = Class.forName("me.fzzyhmstrs.particle_core.interfaces.TickResult$Results", false, class_702.class.getClassLoader());
                polydium$finalize = finalize = MethodHandles.lookup().findVirtual(class_702.class, "finalizeParticles", MethodType.methodType(void.class, results));
            }
            // Results are finalized in array order; any throw, including from the reflective
            // lookup, ends the loop and goes to fail.
            for (CompletableFuture<?> future : futures) finalize.invoke((class_702) (Object) this, (Object) future.join());
        } catch (Throwable t) {
            ParticleTickOverlap.fail(t);
        }
        // Sits outside the try, so it runs even after a failure.
        if (!field_3837.isEmpty()) {
            // Entries are collected and removed after the loop, since removing from the queue
            // while iterating it can break the iteration.
            List<class_733> removed = new ArrayList<>();
            for (class_733 emitter : field_3837) {
                emitter.method_3070();
                // An element is dropped when method_3086 returns false after its method_3070 call.
                if (!emitter.method_3086()) removed.add(emitter);
            }
            field_3837.removeAll(removed);
        }
        class_703 particle;
        // poll drains field_3836 one particle at a time; each goes to the group keyed by its
        // method_74274, created through method_74281 on first use.
        while ((particle = field_3836.poll()) != null) {
            class_11938 group = field_3830.computeIfAbsent(particle.method_74274(), this::method_74281);
            group.method_74285(particle);
        }
        // This is the drain that MixinParticleLightDrain skips while a tick is pending.
        ParticleLightBatch.drain();
    }
}
