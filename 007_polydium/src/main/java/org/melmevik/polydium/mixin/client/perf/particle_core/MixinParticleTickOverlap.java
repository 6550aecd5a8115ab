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
import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets particle-core's tick futures keep running after the engine's tick
 * returns. While a tick is pending the engine skips its tick tail, which
 * runs later in {@link #polydium$finishTick}: finalizing each future's
 * result, ticking tracking emitters and adding queued particles. Pending
 * work is completed before the engine is ticked, extracted, cleared,
 * counted or given a new level.
 */
@Mixin(value = ParticleEngine.class, priority = 200_002)
public abstract class MixinParticleTickOverlap implements ParticleTickOverlap.Finisher {

    @Shadow
    @Final
    private Queue<TrackingEmitter> trackingEmitters;

    @Shadow
    @Final
    private Queue<Particle> particlesToAdd;

    @Shadow
    @Final
    private Map<ParticleRenderType, ParticleGroup<?>> particles;

    @Unique
    private static MethodHandle polydium$finalize;

    @Shadow
    private ParticleGroup<?> createParticleGroup(ParticleRenderType type) {
        throw new AssertionError();
    }

    @Shadow
    protected abstract void updateCount(ParticleLimit limit, int count);

    @Inject(method = {"tick", "extract", "setLevel", "clearParticles"},
            at = @At("HEAD"), order = 900)
    private void polydium$finishPendingTick(CallbackInfo ci) {
        ParticleTickOverlap.complete();
    }

    @Inject(method = "countParticles", at = @At("HEAD"))
    private void polydium$finishBeforeCount(CallbackInfoReturnable<String> cir) {
        ParticleTickOverlap.complete();
    }

    @WrapOperation(
        method = "tick",
        at = @At(value = "INVOKE", target = "Ljava/util/Queue;isEmpty()Z", remap = false)
    )
    private boolean polydium$deferTail(Queue<?> queue, Operation<Boolean> original) {
        // While a tick is pending the queue reads as empty, so the tail is
        // left to polydium$finishTick.
        return ParticleTickOverlap.pending() || original.call(queue);
    }

    @Override
    public void polydium$finishTick(CompletableFuture<?>[] futures) {
        try {
            CompletableFuture.allOf(futures).join();
            MethodHandle finalize = polydium$finalize;
            if (finalize == null) {
                Class<?> results = Class.forName(
                        "me.fzzyhmstrs.particle_core.interfaces.TickResult$Results",
                        false, ParticleEngine.class.getClassLoader());
                polydium$finalize = finalize = MethodHandles.lookup().findVirtual(
                        ParticleEngine.class, "finalizeParticles",
                        MethodType.methodType(void.class, results));
            }
            // Each future's result goes through particle-core's finalizeParticles.
            for (CompletableFuture<?> future : futures) {
                finalize.invoke((ParticleEngine) (Object) this, (Object) future.join());
            }
        } catch (Throwable t) {
            ParticleTickOverlap.fail(t);
        }
        // The rest of the engine's tick tail: tracking emitters, then queued particles.
        if (!trackingEmitters.isEmpty()) {
            List<TrackingEmitter> removed = new ArrayList<>();
            for (TrackingEmitter emitter : trackingEmitters) {
                emitter.tick();
                if (!emitter.isAlive()) {
                    removed.add(emitter);
                }
            }
            trackingEmitters.removeAll(removed);
        }
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            ParticleGroup group = particles.computeIfAbsent(particle.getGroup(), this::createParticleGroup);
            if (!group.add(particle)) {
                particle.getParticleLimit().ifPresent(limit -> updateCount(limit, -1));
            }
        }
        // Drain the batched particle light work.
        ParticleLightBatch.drain();
    }

}
