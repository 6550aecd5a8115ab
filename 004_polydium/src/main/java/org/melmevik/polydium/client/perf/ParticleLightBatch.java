/*
 * A particle tick calls defer: on a tick-pool worker the particle goes into that worker's own
 * list, on other threads it is queued in overflow and one drainOverflow task is scheduled on the
 * client, and when method_18854 reports true defer returns false so the caller handles the
 * particle itself. drain walks every list and then the overflow queue, applying each update only
 * if the particle still belongs to the current level. The pending flag lets drain return at once
 * when nothing was deferred since the last drain.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_703;

import org.melmevik.polydium.mixin.client.perf.lambdynlights.ParticleLevelAccessor;
import org.melmevik.polydium.mixin.client.perf.lambdynlights.ParticleLightSourceInvoker;

/**
 * Defers particles' dynamic light updates from off-thread particle ticks to the
 * client thread.
 * <p>
 * Tick pool workers each get their own bucket, indexed by {@code getPoolIndex()},
 * so workers never contend. Other off-thread callers go through a queue that is
 * drained on the client thread.
 */
public final class ParticleLightBatch {
    /**
     * Workers with pool index 128 or above take the overflow path, since defer checks
     * getPoolIndex() < SLOTS.
     */
    private static final int SLOTS = 128;
    private static final ArrayList<class_703>[] slots = new ArrayList[SLOTS];
    private static final ConcurrentLinkedQueue<class_703> overflow;
    private static final AtomicBoolean overflowScheduled;
    /**
     * volatile so a worker's write is seen by the check at the top of drain.
     */
    private static volatile boolean pending;

    static {
        for (int i = 0; i < SLOTS; i++)
            slots[i] = new ArrayList<>();
        overflow = new ConcurrentLinkedQueue<>();
        overflowScheduled = new AtomicBoolean();
    }

    private ParticleLightBatch() {
    }

    /**
     * Whether the particle's light update was deferred. {@code false} on the
     * client thread, where the caller updates it directly.
     */
    public static boolean defer(class_703 particle) {
        if (Thread.currentThread() instanceof ForkJoinWorkerThread worker
                && worker.getPoolIndex() < SLOTS
                && ParticleTickOverlap.isTickPool(worker.getPool())) {
            slots[worker.getPoolIndex()].add(particle);
            pending = true;
            return true;
        }
        class_310 mc = class_310.method_1551();
        if (mc.method_18854())
            return false;
        overflow.add(particle);
        pending = true;
        // getAndSet lets only the first enqueuer after a drain schedule a task; drainOverflow
        // resets the flag before polling, so later additions schedule a new task.
        if (!overflowScheduled.getAndSet(true))
            mc.execute(ParticleLightBatch::drainOverflow);
        return true;
    }

    /** Runs every deferred light update. */
    public static void drain() {
        if (!pending)
            return;
        // Cleared before walking, so a defer that happens during the walk sets it again.
        pending = false;
        class_638 level = class_310.method_1551().field_1687;
        for (ArrayList<class_703> slot : slots) {
            // Each list is walked up to the size read here and then cleared for reuse.
            int size = slot.size();
            if (size == 0)
                continue;
            for (int i = 0; i < size; i++)
                tick(slot.get(i), level);
            slot.clear();
        }
        drainOverflow();
    }

    /** Runs the light updates queued from threads outside the tick pool. */
    public static void drainOverflow() {
        overflowScheduled.set(false);
        class_638 level = class_310.method_1551().field_1687;
        class_703 particle;
        while ((particle = overflow.poll()) != null)
            tick(particle, level);
    }

    private static void tick(class_703 particle, class_638 level) {
        // A particle whose level is no longer the current one is skipped.
        if (((ParticleLevelAccessor) particle).polydium$level() == level)
            ParticleLightSourceInvoker.polydium$doTickParticle(particle);
    }
}
