/*
 * Keeps the particle manager's state consistent when particle_core runs particle ticks off the
 * main thread. The HEAD injectors call ParticleTickOverlap.complete() before methods that read or
 * change particle state. The isEmpty wrap makes method_3057 skip its emitter and new-particle tail
 * while a tick is pending. The Finisher method polydium$finishTick then finalizes the offloaded
 * results through a reflectively found particle_core method, runs the skipped tail and drains
 * ParticleLightBatch. The reservoir cap on new particles applies only when the cap mixin is not
 * disabled.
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
import net.minecraft.class_5878;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_733;

import org.melmevik.polydium.client.perf.ParticleLightBatch;
import org.melmevik.polydium.client.perf.ParticleReservoir;
import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Finishes particle_core's offloaded particle ticks on the main thread and
 * runs the tick tail that was skipped while they were pending.
 */
@Mixin(value = class_702.class, priority = 200002)
public abstract class MixinParticleTickOverlap implements ParticleTickOverlap.Finisher {

    /**
     * Emitters ticked in the deferred tail; an emitter whose method_3086 returns false is removed
     * after its tick.
     */
    @Shadow
    @Final
    private Queue<class_733> field_3837;

    /**
     * New particles waiting to join their groups; drained with poll in polydium$finishTick.
     */
    @Shadow
    @Final
    private Queue<class_703> field_3836;

    /**
     * Groups keyed by class_3999, created on demand with method_74281.
     */
    @Shadow
    @Final
    private Map<class_3999, class_11938<?>> field_3830;

    /**
     * Static, so every instance shares it; null until first resolved in polydium$finishTick, then
     * reused.
     */
    @Unique
    private static MethodHandle polydium$finalize; // cached handle to particle_core's finalizeParticles(Results)

    @Shadow
    private class_11938<?> method_74281(class_3999 type) {
        throw new AssertionError();
    }

    @Shadow
    protected abstract void method_34022(class_5878 limit, int amount);

    // finish any pending offloaded tick before these methods touch particle state;
    // order 900 puts this ahead of default-order injectors
    @Inject(method = {"method_3057", "method_74283",
                      "method_3045",
                      "method_48015",},
            at = @At("HEAD"), order = 900)
    private void polydium$finishPendingTick(CallbackInfo ci) {
        // Blocking here keeps the listed methods from seeing particle state while an offloaded
        // tick may still be producing results.
        ParticleTickOverlap.complete();
    }

    @Inject(method = "method_3052", at = @At("HEAD"))
    private void polydium$finishBeforeCount(CallbackInfoReturnable<String> cir) {
        // method_3052 returns a String, so it completes the pending tick first instead of building
        // that String from an unfinished tick.
        ParticleTickOverlap.complete();
    }

    // while an offloaded tick is pending, report the queue as empty so the tail
    // is skipped here; polydium$finishTick runs it once the offload completes
    @WrapOperation(method = "method_3057", at = @At(value = "INVOKE", target = "Ljava/util/Queue;isEmpty()Z", remap = false))
    private boolean polydium$deferTail(Queue<?> queue, Operation<Boolean> original) {
        // While a tick is pending, this returns true without calling the real isEmpty, so the tail
        // sees an empty queue; otherwise the real result passes through.
        return ParticleTickOverlap.pending() || (Boolean) original.call(queue);
    }

    /**
     * Called on the main thread with the offloaded ticks. Finalizes each result
     * in submission order, then runs the deferred emitter and new-particle tail.
     */
    @Override
    public void polydium$finishTick(CompletableFuture<?>[] futures) {
        // Any Throwable from waiting or finalizing goes to ParticleTickOverlap.fail, and the tail
        // below still runs in that case.
        try {
            // await the whole batch, then finalize the results in submission order
            CompletableFuture.allOf(futures).join();
            MethodHandle finalize = polydium$finalize;
            // Resolved on first use. The results class is loaded without initializing it, from
            // class_702's class loader. The handle takes the manager plus one results argument and
            // returns void.
            if (finalize == null) {
                Class<?> results = Class.forName("me.fzzyhmstrs.particle_core.interfaces.TickResult$Results", false, class_702.class.getClassLoader());
                polydium$finalize = finalize = MethodHandles.lookup()
                        .findVirtual(class_702.class, "finalizeParticles", MethodType.methodType(void.class, results));
            }
            for (CompletableFuture<?> future : futures) {
                // Each join returns at once because allOf has already completed. The loop runs in
                // array order, so results are finalized in the order the futures were submitted.
                // The cast through Object is needed because this is typed as the mixin class.
                finalize.invoke((class_702) (Object) this, future.join());
            }
        } catch (Throwable t) {
            ParticleTickOverlap.fail(t);
        }
        // the tail deferred from method_3057
        if (!field_3837.isEmpty()) {
            // Removals are collected and applied after the loop, so the queue is not changed while
            // it is being iterated.
            List<class_733> removed = new ArrayList<>();
            for (class_733 emitter : field_3837) {
                emitter.method_3070();
                if (!emitter.method_3086()) removed.add(emitter);
            }
            field_3837.removeAll(removed);
        }
        class_703 particle;
        // Polling until null empties the queue; each particle goes to its type's group, which is
        // created if absent.
        while ((particle = field_3836.poll()) != null) {
            class_11938 group = field_3830.computeIfAbsent(particle.method_74274(), this::method_74281);
            // When the cap is on and ParticleReservoir rejects the group's method_74290 value, the
            // particle is dropped instead of added.
            if (polydium$RESERVOIR_CAP && !ParticleReservoir.accepts(group.method_74290())) {
                particle.method_34019().ifPresent(limit -> method_34022(limit, -1)); // over the cap: give back the particle's group count and skip it
            } else {
                group.method_74285(particle);
            }
        }
        // Runs last on every call, including calls where finalizing failed.
        ParticleLightBatch.drain();
    }

    /**
     * Read once at class initialization, so whether the cap check runs is fixed for the life of
     * the class.
     */
    @Unique
    private static final boolean polydium$RESERVOIR_CAP =
            !PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.MixinParticleReservoirCap");

}
