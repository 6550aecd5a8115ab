/*
 * Batches native memory copies for vertex data. begin() opens the queue, add() splits each copy
 * into chunks of at most 32 KiB, and seal() marks the queue pending so the next endLevelPrepare()
 * hands it to a single daemon worker. finish() must run before the target memory is used or the
 * queue is reopened. It takes back a job the worker has not picked up, copies the unclaimed chunks
 * itself, then spins until the worker stops. An atomic counter makes sure each chunk is copied
 * exactly once, and the static level-prepare timing decides whether the worker is woken.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.system.MemoryUtil;

/**
 * A queue of memory copies, split into chunks and run on a daemon thread. The thread that
 * finishes the queue copies the chunks nobody claimed yet, so both threads may work on it at once.
 */
public final class VertexCopy {

    /** Largest single copy job, in bytes. */
    private static final int CHUNK_BYTES = 32 << 10;

    /**
     * QUEUED is set by startInBackground and moved to RUNNING only by the worker; a
     * compare-and-set on QUEUED decides whether the worker or finish() owns the job.
     */
    private static final int IDLE = 0;
    private static final int QUEUED = 1;
    private static final int RUNNING = 2;

    /** Smoothed level-prepare interval below which the copy thread is not woken. */
    private static final long FAST_FRAME_NANOS = 250_000;

    /** Weight of a new interval sample in the running average (1/16). */
    private static final int SMOOTHING_SHIFT = 4;

    /** Set between {@link #beginLevelPrepare()} and {@link #endLevelPrepare()}. */
    private static boolean levelPrepare;

    /** The owner whose copies may still be in flight. */
    private static Owner inFlight;

    /** The sealed copy that the next {@link #endLevelPrepare()} starts in the background. */
    private static VertexCopy toStart;

    /** Time of the previous {@link #beginLevelPrepare()}. */
    private static long lastLevelFrame;

    /** Smoothed time between {@link #beginLevelPrepare()} calls. */
    private static long averageFrameNanos;

    /** Whether the smoothed interval is below {@link #FAST_FRAME_NANOS}. */
    private static boolean fastFrames;

    /** Holds a vertex copy that may need finishing. */
    public interface Owner {
        /** Finishes the owner's pending copies. */
        void polydium$finishVertexCopy();
    }

    /**
     * Index of the next chunk to claim, shared by finish() and the worker.
     */
    private final AtomicInteger next = new AtomicInteger();
    private final AtomicInteger state = new AtomicInteger();
    /**
     * Written by the worker and read by finish() after its spin; volatile makes that write
     * visible.
     */
    private volatile Throwable failure;
    /**
     * Parallel chunk arrays holding the source address, target address and byte count of chunk i,
     * grown together by doubling.
     */
    private long[] sources = new long[64];
    private long[] targets = new long[64];
    private int[] sizes = new int[64];
    private int count;
    /**
     * True from seal() until finish(); begin() and seal() refuse to run in between.
     */
    private boolean pending;

    public static void beginLevelPrepare() {
        long now = System.nanoTime();

        // The first call has no earlier time, so it only records the current one.
        if (lastLevelFrame != 0) {
            long elapsed = now - lastLevelFrame;
            // The first sample seeds the average, and later ones move it a sixteenth of the way:
            // an average of 200000 and a sample of 520000 give 200000 + (320000 >> 4) = 220000,
            // which is still fast.
            averageFrameNanos = averageFrameNanos == 0 ? elapsed : averageFrameNanos + ((elapsed - averageFrameNanos) >> SMOOTHING_SHIFT);
            fastFrames = averageFrameNanos < FAST_FRAME_NANOS;
        }

        lastLevelFrame = now;
        levelPrepare = true;
    }

    public static void endLevelPrepare() {
        levelPrepare = false;
        VertexCopy copy = toStart;
        // Cleared before starting, so a sealed copy is started at most once.
        toStart = null;

        if (copy != null) {
            copy.startInBackground();
        }
    }

    public static boolean isLevelPrepare() {
        return levelPrepare;
    }

    /** Makes {@code owner} the in-flight owner. */
    public static void track(Owner owner) {
        // Only one owner may be in flight; finish the previous one's copies first
        if (inFlight != null && inFlight != owner) {
            inFlight.polydium$finishVertexCopy();
        }
        inFlight = owner;
    }

    public static void untrack(Owner owner) {
        if (inFlight == owner) {
            // Only the current owner clears the slot; untrack by any other owner leaves it.
            inFlight = null;
        }
    }

    /** Finishes the copies of the in-flight owner, if any. */
    public static void finishInFlight() {
        if (inFlight != null) {
            inFlight.polydium$finishVertexCopy();
        }
    }

    /** Opens the queue; fails while earlier copies are still pending. */
    public void begin() {
        if (pending) {
            throw new IllegalStateException("The previous vertex copies have not finished");
        }

        // Resets only the count; the chunk arrays keep their capacity, and add() overwrites their
        // old contents.
        count = 0;
    }

    /** Queues a copy of {@code size} bytes, split into jobs of at most {@link #CHUNK_BYTES}. */
    public void add(long source, long target, int size) {
        // A size of 100000 gives chunks at offsets 0, 32768, 65536 and 98304 with sizes 32768,
        // 32768, 32768 and 1696; a size of 0 adds nothing.
        for (int offset = 0; offset < size; offset += CHUNK_BYTES) {
            // All three arrays double together, so they stay the same length.
            if (count == sizes.length) {
                sources = Arrays.copyOf(sources, count * 2);
                targets = Arrays.copyOf(targets, count * 2);
                sizes = Arrays.copyOf(sizes, count * 2);
            }

            sources[count] = source + offset;
            targets[count] = target + offset;
            sizes[count] = Math.min(CHUNK_BYTES, size - offset);
            count++;
        }
    }

    /**
     * Ends the queue; the next {@link #endLevelPrepare()} hands it to the daemon thread.
     */
    public void seal() {
        if (pending) {
            throw new IllegalStateException("The previous vertex copies have not finished");
        }

        // Nothing to copy
        if (count == 0) {
            return;
        }

        // Rewinds the claim counter before either thread can copy.
        this.next.set(0);
        this.pending = true;
        // Replaces any other sealed copy still waiting here; that one stays pending until its own
        // finish() copies it.
        toStart = this;
    }

    /** Hands the queue to the daemon thread, waking it unless frames are fast. */
    private void startInBackground() {
        if (!pending) {
            return;
        }

        // Guards against starting the same job twice without an intervening finish().
        if (this.state.get() != IDLE) {
            throw new IllegalStateException("The vertex copies were already started");
        }

        this.state.set(QUEUED);
        // Without a wake the job sits in the slot, and finish() can still copy all of it on the
        // caller's thread.
        Worker.queue(this, !fastFrames);
    }

    /** Copies what the daemon thread has not claimed, waits for it, and rethrows its failure. */
    public void finish() {
        if (!pending) {
            return;
        }

        try {
            // Queued but not yet picked up: take it back so the daemon thread skips it.
            this.state.compareAndSet(QUEUED, IDLE);
            // May run alongside a worker that is RUNNING; both draw indices from next, so each
            // chunk is copied once.
            copyClaimed();
        } finally {
            // Waits until the worker's claimed chunks are copied; without this, finish() could
            // return while target memory is still being written.
            while (this.state.get() == RUNNING) {
                Thread.onSpinWait();
            }

            // Cleared in finally, so even a failed copy here lets begin() reopen the queue.
            this.pending = false;

            // A finished copy must not be started again by the next endLevelPrepare().
            if (toStart == this) {
                toStart = null;
            }
        }

        Throwable failure = this.failure;

        if (failure != null) {
            // Cleared so each failure is reported only once.
            this.failure = null;
            throw new IllegalStateException("Copying vertices on the vertex copy thread failed", failure);
        }
    }

    private void runQueued() {
        // Fails when finish() already took the job back, in which case the worker does nothing.
        if (!this.state.compareAndSet(QUEUED, RUNNING)) {
            return;
        }

        try {
            copyClaimed();
        } catch (Throwable throwable) {
            // Rethrown by finish()
            this.failure = throwable;
        } finally {
            // Set in finally so finish()'s spin also ends after a failure.
            this.state.set(IDLE);
        }
    }

    /** Copies the jobs nobody claimed yet; the counter keeps the claims unique across threads. */
    private void copyClaimed() {
        // The count is read once, and the counter keeps rising past it. With 4 jobs, if the worker
        // draws 0 and 2 and the caller draws 1 and 3, the draws of 4 and 5 end both loops.
        int jobs = this.count;

        for (int i = this.next.getAndIncrement(); i < jobs; i = this.next.getAndIncrement()) {
            MemoryUtil.memCopy(this.sources[i], this.targets[i], this.sizes[i]);
        }
    }

    /** The daemon thread that runs queued copies. */
    private static final class Worker {

        private static final AtomicReference<VertexCopy> JOB = new AtomicReference<>();

        /**
         * Created and started when Worker is first initialized, which happens on the first queue()
         * call.
         */
        private static final Thread THREAD = Thread.ofPlatform()
                .name("Polydium Vertex Copy")
                .daemon()
                .priority(Thread.MAX_PRIORITY)
                .start(Worker::work);

        private static void queue(VertexCopy copy, boolean wake) {
            // Overwrites any job not yet taken; that copy stays QUEUED, and its finish() copies it
            // in full.
            JOB.set(copy);

            if (wake) {
                // An unpark that arrives before the worker parks leaves a permit, so the wake is
                // not lost.
                LockSupport.unpark(THREAD);
            }
        }

        private static void work() {
            while (true) {
                // Parks only while the slot is empty, and re-checks after every wake, including
                // spurious ones.
                if (JOB.get() == null) {
                    LockSupport.park(Worker.class);
                    continue;
                }

                // Takes the job atomically, so each queued job runs at most once.
                VertexCopy copy = JOB.getAndSet(null);

                if (copy != null) {
                    copy.runQueued();
                }
            }
        }
    }
}
