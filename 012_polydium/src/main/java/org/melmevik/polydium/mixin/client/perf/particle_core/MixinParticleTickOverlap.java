/*
 * Keeps particle_core's asynchronous particle tick consistent with the engine. tick, extract,
 * setLevel, clearParticles and countParticles first call ParticleTickOverlap.complete, so pending
 * work finishes before the engine is read or changed. Inside tick, each Queue.isEmpty check
 * reports empty while a tick is pending, which skips the emitter and spawn-queue tail there.
 * polydium$finishTick runs that tail once the futures are done. It joins them all and passes each
 * result to finalizeParticles through a lazily resolved MethodHandle. It then ticks and prunes
 * tracking emitters, moves queued particles into their groups under the optional reservoir cap,
 * and drains the light batch last.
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

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TrackingEmitter;
import net.minecraft.core.particles.ParticleLimit;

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
 * Lets particle_core's particle tick run asynchronously: pending work is completed before the
 * engine is touched again, and finishing joins the tick futures, hands their results to
 * particle_core's finalizeParticles, then runs the tracking emitter and spawn queue tail.
 */
@Mixin(value = ParticleEngine.class, priority = 200002)
public abstract class MixinParticleTickOverlap implements ParticleTickOverlap.Finisher {
    /**
     * Computed once at class load; true unless the reservoir-cap mixin is disabled, and then
     * queued particles must pass ParticleReservoir.accepts.
     */
    @Unique
    private static final boolean polydium$RESERVOIR_CAP = !PolydiumMixinPlugin.isDisabled("org.melmevik.polydium.mixin.client.perf.MixinParticleReservoirCap");

    @Shadow
    private ParticleGroup<?> createParticleGroup(ParticleRenderType type) {
        // Mixin links this to the engine's own method, so this body never runs.
        throw new AssertionError();
    }

    @Shadow
    protected abstract void updateCount(ParticleLimit limit, int amount);

    @Shadow
    @Final
    private Queue<TrackingEmitter> trackingEmitters;

    @Shadow
    @Final
    private Queue<Particle> particlesToAdd;

    @Shadow
    @Final
    private Map<ParticleRenderType, ParticleGroup<?>> particles;

    /**
     * Shared by all engines and null until the first finishTick resolves it; if resolving throws,
     * it stays null and is tried again next time.
     */
    @Unique
    private static MethodHandle polydium$finalize;

    @Inject(method = { "tick", "extract", "setLevel", "clearParticles" }, at = @At("HEAD"), order = 900)
    private void polydium$finishPendingTick(CallbackInfo ci) {
        ParticleTickOverlap.complete();
    }

    @Inject(method = "countParticles", at = @At("HEAD"))
    private void polydium$finishBeforeCount(CallbackInfoReturnable<String> cir) {
        ParticleTickOverlap.complete();
    }

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Ljava/util/Queue;isEmpty()Z", remap = false))
    private boolean polydium$deferTail(Queue<?> queue, Operation<Boolean> original) {
        // While a tick is pending, this returns true without calling isEmpty, so the code it
        // guards is deferred to polydium$finishTick.
        return ParticleTickOverlap.pending() || original.call(queue);
    }

    @Override
    public void polydium$finishTick(CompletableFuture<?>[] futures) {
        try {
            // Joining all futures first surfaces a failed async tick here.
            CompletableFuture.allOf(futures).join();

            MethodHandle finalizeParticles = polydium$finalize;
            if (finalizeParticles == null) {
                // initialize false loads the class without running its static initializers, using
                // the engine's class loader.
                Class<?> results = Class.forName("me.fzzyhmstrs.particle_core.interfaces.TickResult$Results", false, ParticleEngine.class.getClassLoader());
                // Looks up an instance method named finalizeParticles on ParticleEngine that takes
                // one Results argument and returns void.
                polydium$finalize = finalizeParticles = MethodHandles.lookup().findVirtual(ParticleEngine.class, "finalizeParticles", MethodType.methodType(void.class, results));
            }

            for (CompletableFuture<?> future : futures) {
                // invoke, unlike invokeExact, adapts this (ParticleEngine, Object) call to the
                // handle's type, casting each result to Results at runtime.
                finalizeParticles.invoke((ParticleEngine) (Object) this, (Object) future.join());
            }
        } catch (Throwable t) {
            // Any failure, whether in a join, the lookup or a finalize, stops finalizing further
            // results; it is passed to fail, and the tail below still runs.
            ParticleTickOverlap.fail(t);
        }

        if (!this.trackingEmitters.isEmpty()) {
            // Dead emitters are collected and removed after the loop, so the queue is not changed
            // while it is being iterated.
            List<TrackingEmitter> done = new ArrayList<>();
            for (TrackingEmitter emitter : this.trackingEmitters) {
                emitter.tick();

                if (!emitter.isAlive()) done.add(emitter);
            }

            this.trackingEmitters.removeAll(done);
        }

        Particle particle;
        while ((particle = this.particlesToAdd.poll()) != null) {
            // The raw ParticleGroup type lets add take any Particle; a missing group is created on
            // demand.
            ParticleGroup group = this.particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup);
            if (polydium$RESERVOIR_CAP && !ParticleReservoir.accepts(group.getAll())) {
                // A refused particle gives its limit count back.
                particle.getParticleLimit().ifPresent(limit -> this.updateCount(limit, -1));
                continue;
            }

            group.add(particle);
        }

        // Runs only after every result has been finalized and every queued particle handled.
        ParticleLightBatch.drain();
    }
}
