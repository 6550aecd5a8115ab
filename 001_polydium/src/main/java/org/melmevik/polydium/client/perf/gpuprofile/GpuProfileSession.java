/*
 * Accumulates one GPU capture. addFrame folds each read-back frame's timestamp pairs into per-key
 * and per-pass totals and per-frame series. frameEnded records present timing for each ended
 * frame, and mergePasses joins pass ids whose time shares one encoder. The report reads these
 * fields directly once the capture is done. Totals keep per-frame scratch sums that endFrame must
 * close after every frame, so that maxima stay per frame.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** One capture: its per-frame series and per-id totals. */
final class GpuProfileSession {
    final GpuProfiler.Request request;
    final long startNanos;
    final long endNanos;
    final Map<String, String> environment;
    final boolean passLevel;
    /**
     * Frames folded in by addFrame; every per-frame average in the report divides by this count.
     */
    int frames;
    int skippedFrames;
    int overflowFrames;
    int recordedFrames;
    int incompletePresentFrames;
    /**
     * Timed samples across the whole capture; the report treats zero as no hook having fired.
     */
    int samples;

    final LongArrayList cpuFrames = new LongArrayList();
    /** CPU frame times behind the report's average FPS. */
    final LongArrayList allCpuFrames = new LongArrayList();
    /**
     * First-to-last timestamp per frame, GPU idle time included.
     */
    final LongArrayList gpuSpans = new LongArrayList();
    /**
     * Per frame, the sum of all charged call times.
     */
    final LongArrayList measured = new LongArrayList();
    /** Present call time, one entry per ended frame. */
    final LongArrayList presentWaits = new LongArrayList();
    /** Frames presented per thread, so the report shows which thread presented. */
    final Object2IntLinkedOpenHashMap<String> presentThreads = new Object2IntLinkedOpenHashMap<>();
    final Totals byKey = new Totals();
    final Totals byPass = new Totals();
    /**
     * Union-find over pass ids: a pass Polydium continued into the previous pass's render pass
     * shares that pass's Metal encoder, so their times belong to one row, not two.
     */
    final Int2IntOpenHashMap passGroups = new Int2IntOpenHashMap();

    GpuProfileSession(GpuProfiler.Request request, long now, Map<String, String> environment, boolean passLevel) {
        this.request = request;
        this.startNanos = now;
        // The cast to long before multiplying keeps seconds times 1e9 out of int arithmetic, where
        // it would overflow.
        this.endNanos = now + (long) request.seconds() * 1_000_000_000L;
        this.environment = environment;
        this.passLevel = passLevel;
    }

    void frameEnded(long presentWaitNanos, @Nullable String presentThread, boolean presentMissing) {
        presentWaits.add(presentWaitNanos);
        // presentMissing only adds to the count; the partial wait is still recorded above.
        if (presentMissing) {
            incompletePresentFrames++;
        }
        if (presentThread != null) {
            presentThreads.addTo(presentThread, 1);
        }
    }

    /** Credits a continued pass's times to the pass that opened the encoder. */
    void mergePasses(int firstPass, int continuedPass) {
        int group = passGroup(firstPass);
        int other = passGroup(continuedPass);
        // Linking a root to itself would make passGroup loop forever, so passes already joined are
        // left alone. Otherwise the continued pass's root is hung under the first pass's root.
        if (group != other) {
            passGroups.put(other, group);
        }
    }

    /** Follows the merges to a pass's group root. */
    int passGroup(int pass) {
        // Walks parent links until reaching a pass with no entry. There is no path compression, so
        // a long chain of merges is walked in full on every call.
        for (; passGroups.containsKey(pass); pass = passGroups.get(pass)) { }
        return pass;
    }

    /**
     * Folds one frame in. Samples whose key is {@code -1} are skipped, a draw count of {@code -1}
     * adds time but no call, and {@code stamps} holds two timestamps per sample.
     */
    void addFrame(int[] keys, int[] drawCounts, long[] stamps, int count, long cpuNanos, boolean maybeOverflowed,
                  List<long[]> keyParts) {
        frames++;
        cpuFrames.add(cpuNanos);
        if (maybeOverflowed) {
            overflowFrames++;
        }
        long framePassNanos = 0;
        // The span starts at the first stamp even if sample 0 is skipped. With no samples, both
        // the frame span and the measured time are 0.
        long spanStart = count == 0 ? 0 : stamps[0];
        long spanEnd = spanStart;
        for (int sample = 0; sample < count; sample++) {
            int key = keys[sample];
            if (key == GpuProfiler.DISCARDED) {
                continue;
            }
            // Stamps hold pairs: sample i starts at index 2i and ends at 2i + 1.
            long start = stamps[sample * 2];
            long end = stamps[sample * 2 + 1];
            // At pass level a call is charged the time since the latest end seen so far.
            if (passLevel) {
                // Example: stamp pairs (100,100), (100,100), (100,400) charge 0, 0 and 300 ns at
                // pass level, since each start becomes the latest end seen so far.
                start = spanEnd;
            }
            // Reversed stamps clamp to 0 instead of subtracting time.
            long nanos = Math.max(0, end - start);
            spanEnd = Math.max(spanEnd, end);
            framePassNanos += nanos;
            samples++;
            byKey.add(key, nanos, drawCounts[sample]);
            // keyParts[key][0] is the pass id, so byPass is charged the same nanos under the key's
            // pass.
            byPass.add((int) keyParts.get(key)[0], nanos, drawCounts[sample]);
        }
        // Both totals must be closed every frame, or two frames' times would be merged into one
        // maximum.
        byKey.endFrame();
        byPass.endFrame();
        measured.add(framePassNanos);
        // Uses the last sample's end stamp and the first start stamp, whatever their keys.
        gpuSpans.add(count == 0 ? 0 : Math.max(0, stamps[count * 2 - 1] - stamps[0]));
    }

    /** Per-id totals over the whole capture. */
    static final class Totals {
        /** Summed time over the whole capture. */
        long[] nanos = new long[256];
        /** Largest single-frame time. */
        long[] maxFrameNanos = new long[256];
        long[] calls = new long[256];
        long[] draws = new long[256];
        /** In how many frames the id appeared at all. */
        int[] framesSeen = new int[256];

        private long[] frameNanos = new long[256];
        private int[] touched = new int[256];
        private boolean[] isTouched = new boolean[256];
        private int touchedCount;

        /**
         * An id beyond capacity grows all arrays together. The touched list records each id once
         * per frame, so endFrame visits only the ids used.
         */
        void add(int id, long nanos, int drawCount) {
            grow(id + 1);
            if (!isTouched[id]) {
                isTouched[id] = true;
                touched[touchedCount++] = id;
            }
            frameNanos[id] += nanos;
            // A draw count of -1 adds time only, not a call.
            if (drawCount != GpuProfiler.CONTINUED) {
                calls[id]++;
                draws[id] += drawCount;
            }
        }

        /** Closes the frame, adding each touched id's frame time to its total and maximum. */
        void endFrame() {
            for (int i = 0; i < touchedCount; i++) {
                int id = touched[i];
                long nanos = frameNanos[id];
                this.nanos[id] += nanos;
                maxFrameNanos[id] = Math.max(maxFrameNanos[id], nanos);
                framesSeen[id]++;
                frameNanos[id] = 0;
                isTouched[id] = false;
            }
            touchedCount = 0;
        }

        /**
         * Returns capacity, not the count of ids in use; callers skip slots with no calls.
         */
        int size() {
            return nanos.length;
        }

        /**
         * Doubles the capacity, or jumps straight to the requested length if that is larger.
         * touched stays as long as the id range, which is enough to hold every id once.
         */
        private void grow(int length) {
            if (length <= nanos.length) {
                return;
            }
            int size = Math.max(length, nanos.length * 2);
            nanos = Arrays.copyOf(nanos, size);
            maxFrameNanos = Arrays.copyOf(maxFrameNanos, size);
            calls = Arrays.copyOf(calls, size);
            draws = Arrays.copyOf(draws, size);
            framesSeen = Arrays.copyOf(framesSeen, size);
            frameNanos = Arrays.copyOf(frameNanos, size);
            isTouched = Arrays.copyOf(isTouched, size);
            touched = Arrays.copyOf(touched, size);
        }
    }
}
