/*
 * Copies vertex memory regions on one high-priority worker thread while the level is prepared, and
 * the render thread can take over the rest. A VertexCopy is filled by begin, add and seal, started
 * by endLevelPrepare, and completed by finish, which copies leftover chunks itself and waits for
 * the worker. The static fields track frame timing and a single in-flight Owner without locking.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import org.lwjgl.system.MemoryUtil;

public final class VertexCopy {

    public interface Owner {
        void polydium$finishVertexCopy();
    }

    private static final int CHUNK_BYTES = 32 * 1024;
    private static final int IDLE = 0;
    private static final int QUEUED = 1;
    private static final int RUNNING = 2;
    /**
     * A level frame average below 250 µs counts as fast, and then queued jobs do not unpark the
     * worker.
     */
    private static final long FAST_FRAME_NANOS = 250_000;
    private static final int SMOOTHING_SHIFT = 4;
    private static boolean levelPrepare;
    private static Owner inFlight;
    private static VertexCopy toStart;
    private static long lastLevelFrame;
    private static long averageFrameNanos;
    private static boolean fastFrames;

    public static void beginLevelPrepare() {
        long now = System.nanoTime();
        if (lastLevelFrame != 0) {
            long frameNanos = now - lastLevelFrame;
            // A moving average that weights each new frame by 1/16: from 200000 ns, a 360000 ns
            // frame adds 160000 >> 4 = 10000, giving 210000, which is still fast.
            averageFrameNanos = averageFrameNanos == 0 ? frameNanos
                : averageFrameNanos + ((frameNanos - averageFrameNanos) >> SMOOTHING_SHIFT);
            fastFrames = averageFrameNanos < FAST_FRAME_NANOS;
        }
        lastLevelFrame = now;
        levelPrepare = true;
    }

    public static void endLevelPrepare() {
        levelPrepare = false;
        VertexCopy copy = toStart;
        toStart = null;
        if (copy != null) copy.startInBackground();
    }

    public static boolean isLevelPrepare() {
        return levelPrepare;
    }

    public static void track(Owner owner) {
        // A different owner's copy is finished before the new owner replaces it.
        if (inFlight != null && inFlight != owner) inFlight.polydium$finishVertexCopy();
        inFlight = owner;
    }

    public static void untrack(Owner owner) {
        if (inFlight == owner) inFlight = null;
    }

    public static void finishInFlight() {
        if (inFlight != null) inFlight.polydium$finishVertexCopy();
    }

    private final AtomicInteger next = new AtomicInteger();
    private final AtomicInteger state = new AtomicInteger();
    private volatile Throwable failure;
    private long[] sources = new long[64];
    private long[] targets = new long[64];
    private int[] sizes = new int[64];
    private int count;
    /**
     * Set from a non-empty seal until finish, which blocks begin and seal in between.
     */
    private boolean pending;

    public void begin() {
        if (pending) throw new IllegalStateException("The previous vertex copies have not finished");
        count = 0;
    }

    public void add(long source, long target, int size) {
        // Splits each region into 32 KiB chunks that both threads can claim, so 70000 bytes become
        // 32768, 32768 and 4464. A size of zero or less adds nothing.
        for (int offset = 0; offset < size; offset += CHUNK_BYTES) {
            if (count == sizes.length) {
                this.sources = Arrays.copyOf(this.sources, count * 2);
                this.targets = Arrays.copyOf(this.targets, count * 2);
                this.sizes = Arrays.copyOf(this.sizes, count * 2);
            }
            this.sources[count] = source + offset;
            this.targets[count] = target + offset;
            this.sizes[count] = Math.min(CHUNK_BYTES, size - offset);
            count++;
        }
    }

    public void seal() {
        if (pending) throw new IllegalStateException("The previous vertex copies have not finished");
        // With no chunks the copy never becomes pending, so finish returns at once.
        if (count == 0) return;
        next.set(0);
        pending = true;
        toStart = this;
    }

    private void startInBackground() {
        if (!pending) return;
        if (state.get() != IDLE) throw new IllegalStateException("The vertex copies were already started");
        state.set(QUEUED);
        Worker.queue(this, !fastFrames);
    }

    public void finish() {
        if (!pending) return;
        try {
            // Take the job back if the worker has not picked it up, then help copy the remaining chunks.
            state.compareAndSet(QUEUED, IDLE);
            copyClaimed();
        } finally {
            while (state.get() == RUNNING) Thread.onSpinWait();
            pending = false;
            // Drops a sealed job whose endLevelPrepare never ran, so it is not started later.
            if (toStart == this) toStart = null;
        }
        Throwable thrown = failure;
        if (thrown == null) return;
        failure = null;
        // A worker failure is reported once, on the thread that calls finish.
        throw new IllegalStateException("Copying vertices on the vertex copy thread failed", thrown);
    }

    private void runQueued() {
        // Does nothing if finish has already taken the job back.
        if (!state.compareAndSet(QUEUED, RUNNING)) return;
        try {
            copyClaimed();
        } catch (Throwable thrown) {
            failure = thrown;
        } finally {
            // Going back to IDLE ends finish's spin wait.
            state.set(IDLE);
        }
    }

    // Chunks are claimed through the shared counter, so both threads can copy at once.
    private void copyClaimed() {
        int jobs = count;
        int job = next.getAndIncrement();
        while (job < jobs) {
            MemoryUtil.memCopy(sources[job], targets[job], sizes[job]);
            job = next.getAndIncrement();
        }
    }

    private static final class Worker {
        /**
         * Holds at most one queued copy; queuing another replaces it.
         */
        private static final AtomicReference<VertexCopy> JOB = new AtomicReference<>();
        private static final Thread THREAD = Thread.ofPlatform().name("Polydium Vertex Copy")
            .daemon().priority(Thread.MAX_PRIORITY).start(Worker::work);

        private static void queue(VertexCopy copy, boolean wake) {
            JOB.set(copy);
            if (wake) LockSupport.unpark(THREAD);
        }

        private static void work() {
            while (true) {
                if (JOB.get() == null) {
                    // Park can return without an unpark, so the loop checks JOB again.
                    LockSupport.park(Worker.class);
                    continue;
                }
                // getAndSet makes sure each queued job is taken only once.
                VertexCopy copy = JOB.getAndSet(null);
                if (copy != null) copy.runQueued();
            }
        }
    }
}
