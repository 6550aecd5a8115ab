/*
 * Collects particle light ticks requested on other threads and replays them on the client thread.
 * Workers of the particle tick pool append to a list of their own, picked by pool index, so no two
 * threads share a list. Any other off-thread caller uses a concurrent overflow queue, drained by
 * one scheduled client task. drain walks every slot and then the overflow queue, and both paths
 * skip particles of another level.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

import org.melmevik.polydium.mixin.client.perf.lambdynlights.ParticleLevelAccessor;
import org.melmevik.polydium.mixin.client.perf.lambdynlights.ParticleLightSourceInvoker;

/**
 * Defers particle light ticks from other threads and runs them later on the client thread.
 */
public final class ParticleLightBatch {

    /** Tick pool worker indices that get a slot of their own; other threads use the overflow queue. */
    private static final int SLOTS = 128;

    /**
     * Each list is written only by the worker whose pool index it has, and read by drain.
     */
    private static final ArrayList<Particle>[] slots = new ArrayList[SLOTS];
    private static final ConcurrentLinkedQueue<Particle> overflow = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean overflowScheduled = new AtomicBoolean();
    /**
     * Volatile so that a flag set by any deferring thread is seen by drain, which returns without
     * touching the slots while it is false.
     */
    private static volatile boolean pending;

    static {
        for (int i = 0; i < SLOTS; i++)
            slots[i] = new ArrayList<>();
    }

    private ParticleLightBatch() {}

    /** Queues the particle's light tick when called off the client thread; returns false on the client thread. */
    public static boolean defer(Particle particle) {
        // Both the index bound and the tick-pool check must hold; workers of other pools, or with
        // index 128 or above, fall through to the overflow path.
        if (Thread.currentThread() instanceof ForkJoinWorkerThread worker
                && worker.getPoolIndex() < SLOTS
                && ParticleTickOverlap.isTickPool(worker.getPool())) {
            slots[worker.getPoolIndex()].add(particle);
            pending = true;
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        // On the client thread the caller runs the light tick itself.
        if (mc.isSameThread())
            return false;
        overflow.add(particle);
        pending = true;
        // Other threads drain through a single scheduled client task.
        if (!overflowScheduled.getAndSet(true))
            mc.execute(ParticleLightBatch::drainOverflow);
        return true;
    }

    /** Runs all deferred light ticks on the client thread. */
    public static void drain() {
        if (!pending)
            return;
        // Cleared before ticking, so a defer during the drain sets it again and is picked up by a
        // later drain.
        pending = false;
        ClientLevel level = Minecraft.getInstance().level;
        for (ArrayList<Particle> slot : slots) {
            int size = slot.size();
            if (size == 0)
                continue;
            for (int i = 0; i < size; i++)
                tick(slot.get(i), level);
            slot.clear();
        }
        drainOverflow();
    }

    /** Runs the light ticks queued from threads outside the tick pool. */
    public static void drainOverflow() {
        // The flag is reset before polling, so a particle queued after this point is either polled
        // here or schedules a new task.
        overflowScheduled.set(false);
        ClientLevel level = Minecraft.getInstance().level;
        Particle particle;
        while ((particle = overflow.poll()) != null)
            tick(particle, level);
    }

    private static void tick(Particle particle, ClientLevel level) {
        // Particles of another level are skipped.
        if (((ParticleLevelAccessor) particle).polydium$level() == level)
            ParticleLightSourceInvoker.polydium$doTickParticle(particle);
    }
}
