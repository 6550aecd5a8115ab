/*
 * Records GPU timestamps per draw, render pass and encoder operation for a time-limited session
 * and hands each collected frame to a GpuProfileSession, which the report is written from. A
 * request queued by start is opened by the next frame call, which then rotates through SLOTS frame
 * slots: a recorded frame writes a start and an end query per sample into its slot, and the slot
 * is read back when the ring comes round to it again. Rendering code sets the current pass and
 * draw names with the label methods, then brackets work with begin and end, or beginFlush and
 * endFlush, which intern (pass, label) pairs as sample keys. Present waits, which may be reported
 * from another thread, go into a small ring guarded by presentLock; the rest of the static state
 * is not locked.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class GpuProfiler {
    /**
     * Number of frame slots in flight; a slot is read back only after the other slots have each
     * been recorded once.
     */
    static final int SLOTS = 4;
    static final int SAMPLES_PER_FRAME = 8192;
    /**
     * Each sample uses a start and an end query, so a slot spans 16384 queries and slot n begins
     * at query n * 16384.
     */
    private static final int QUERIES_PER_FRAME = SAMPLES_PER_FRAME * 2;
    /**
     * Stored in keys for a sample to be dropped, and in counts for a slot with nothing left to
     * collect.
     */
    static final int DISCARDED = -1;
    /**
     * Stored only in draws, for a sample reopened after a flush; it shares -1 with DISCARDED
     * because the two go in different arrays.
     */
    static final int CONTINUED = -1;

    /**
     * True only while the current frame's samples are kept; frame sets it after finding its slot
     * free.
     */
    public static boolean recording;

    private static @Nullable GpuStamps stamps;
    private static @Nullable GpuStamps abandoned;
    static @Nullable GpuProfileSession session;
    private static @Nullable Request request;
    private static boolean draining;
    private static int drainFrames;

    /**
     * Slot the current frame records into; it advances only after a frame that actually recorded.
     */
    private static int slot;
    /**
     * Index of the next sample in the current slot; it advances only when a sample closes, so a
     * sample still open at frame end is left out of the count.
     */
    private static int cursor;
    /**
     * Nesting depth of begin calls; only the outermost begin and end write stamps.
     */
    private static int depth;
    private static boolean sampleOpen;
    private static boolean flushOpen;
    private static boolean resumeAfterFlush;
    private static int resumeKey;
    private static long frameStart;
    private static boolean frameTimed;

    private static final int[][] keys = new int[SLOTS][SAMPLES_PER_FRAME];
    private static final int[][] draws = new int[SLOTS][SAMPLES_PER_FRAME];
    private static final int[] counts = new int[SLOTS];
    private static final long[] cpuNanos = new long[SLOTS];
    private static final boolean[] overflowed = new boolean[SLOTS];
    /**
     * Shared buffer for one slot's readback, large enough for every query of a slot.
     */
    private static final long[] readBuffer = new long[QUERIES_PER_FRAME];

    private static final Object2IntOpenHashMap<String> labelIds = new Object2IntOpenHashMap<>();
    private static final List<String> labelNames = new ArrayList<>();
    private static final Reference2IntOpenHashMap<Object> pipelineIds = new Reference2IntOpenHashMap<>();
    private static final Reference2ObjectOpenHashMap<Object, String> shaderNames = new Reference2ObjectOpenHashMap<>();
    private static final Long2IntOpenHashMap keyIds = new Long2IntOpenHashMap();
    /**
     * Indexed by key id, each entry holding the {pass, label} pair.
     */
    private static final List<long[]> keyParts = new ArrayList<>();

    // lookups report -1 for unknown entries; must run before the fixed labels below are registered
    static {
        // Without these defaults the maps return 0 for unknown entries, so every new name would
        // resolve to id 0 and never be added.
        keyIds.defaultReturnValue(-1);
        pipelineIds.defaultReturnValue(-1);
        labelIds.defaultReturnValue(-1);
    }

    /**
     * Volatile because present calls may come from other threads; true only while a session is
     * open.
     */
    private static volatile boolean timingPresent;
    static final int PRESENT_FRAMES = 8;
    private static final Object presentLock = new Object();
    private static long frameId;
    private static long nextPresentFrame;
    /**
     * Ring indexed by frameId % PRESENT_FRAMES, so frame 13 uses entry 5; an entry holds the id of
     * the frame owning it, or -1 when free.
     */
    private static final long[] presentFrames = new long[PRESENT_FRAMES];
    private static final long[] presentWaitNanos = new long[PRESENT_FRAMES];
    private static final String[] presentThreads = new String[PRESENT_FRAMES];
    private static final boolean[] presentPending = new boolean[PRESENT_FRAMES];

    public static final int NO_PASS = label("(no render pass)");
    public static final int UNNAMED = label("(unnamed)");
    public static final int ENCODER = label("command encoder");
    public static final int OP_CLEAR = label("clear");
    public static final int OP_UPLOAD = label("upload");
    public static final int OP_COPY = label("copy");
    public static final int OP_PRESENT = label("present");
    static final String PASS_BEGIN_NAME = "(begin pass, attachment clears)";
    private static final int PASS_BEGIN = label(PASS_BEGIN_NAME);
    /**
     * Labels registered at class load; clearNames truncates labelNames back to this many, so the
     * ids above stay valid across sessions.
     */
    private static final int FIXED_LABELS = labelNames.size();

    private static int passLabel = NO_PASS;
    private static int encoderPass = NO_PASS;
    private static int drawLabel = UNNAMED;

    private GpuProfiler() {
    }

    record Request(int seconds, Consumer<String> done) {
    }

    // false when a session or request is already pending
    public static boolean start(int seconds, Consumer<String> done) {
        if (session != null || request != null) return false;
        request = new Request(seconds, done);
        return true;
    }

    public static boolean busy() {
        return session != null || request != null;
    }

    // called once per frame; opens a pending request and rotates the sampling slots
    public static void frame() {
        // While idle, frame costs only these two checks.
        if (session == null && request == null) return;
        frame(System.nanoTime());
    }

    static void frame(long now) {
        if (session == null) {
            Request started = request;
            request = null;
            if (!open(started)) return;
            // The first frame of a session starts at the session's start time; open cleared
            // frameTimed, so no CPU frame is added for it.
            now = session.startNanos;
        }
        GpuProfileSession current = session;
        // Adds the previous frame's CPU time only if that frame got past the drain check and set
        // frameTimed.
        if (frameTimed) current.allCpuFrames.add(now - frameStart);
        frameTimed = false;
        boolean presented;
        synchronized (presentLock) {
            // Reports presents up to the frame now ending, then advances frameId under the same
            // lock so present calls never see a half-updated ring.
            presented = takePresents(current, frameId, false);
            frameId++;
        }
        if (recording) {
            // Closes the slot with its number of completed samples; a frame that skipped recording
            // never gets here, so its slot is reused.
            counts[slot] = cursor;
            cpuNanos[slot] = now - frameStart;
            current.recordedFrames++;
            slot = (slot + 1) % SLOTS;
        }
        recording = false;
        sampleOpen = false;
        flushOpen = false;
        depth = 0;
        cursor = 0;
        frameStart = now;

        // Reads back the slot about to be reused, which still holds an older recorded frame; false
        // means its GPU results are not ready.
        boolean slotFree = collect(slot);
        if (!draining && now >= current.endNanos) draining = true;
        if (draining) {
            boolean collected = slotFree;
            // Collects the other slots in ring order and stops at the first that is not ready.
            for (int i = 1; i < SLOTS && collected; i++) {
                collected = collect((slot + i) % SLOTS);
            }
            if (collected && presented) {
                finish(true);
            } else if (++drainFrames > SLOTS * 8) {
                finish(false);
            }
            return;
        }
        synchronized (presentLock) {
            int index = (int) (frameId % PRESENT_FRAMES);
            // the ring entry still holds a frame from PRESENT_FRAMES ago; force it out before reusing the entry
            if (presentFrames[index] >= 0L) {
                takePresents(current, frameId - PRESENT_FRAMES, true);
                takePresents(current, frameId - 1L, false);
            }
            presentFrames[index] = frameId;
            presentWaitNanos[index] = 0L;
            presentThreads[index] = null;
            presentPending[index] = false;
        }
        frameTimed = true;
        // Nothing is recorded while the slot still holds unread results; slot is not advanced, so
        // the same slot is tried again next frame.
        if (!slotFree) {
            current.skippedFrames++;
            return;
        }
        overflowed[slot] = false;
        recording = true;
    }

    private static boolean open(Request started) {
        // Checks backend support, then creates one stamp store for all slots, SLOTS *
        // QUERIES_PER_FRAME = 65536 queries, which later sessions reuse until finish or shutdown
        // closes it.
        Map<String, String> environment = GpuProfileBackend.describe();
        String unsupported = GpuProfileBackend.unsupported(environment);
        if (unsupported != null) {
            started.done.accept("Could not start the GPU profiler: " + unsupported);
            return false;
        }
        if (stamps == null) {
            try {
                stamps = GpuProfileBackend.createStamps(SLOTS * QUERIES_PER_FRAME);
            } catch (Throwable error) {
                started.done.accept("Could not start the GPU profiler: " + error);
                return false;
            }
        }
        return open(started, System.nanoTime(), environment, () -> stamps);
    }

    /**
     * Resets the per-session state; create is called only when no stamp store exists yet.
     */
    static boolean open(Request started, long now, Map<String, String> environment, Supplier<GpuStamps> create) {
        // stamps left behind by a drain that timed out are freed before opening again
        if (abandoned != null) {
            abandoned.close();
            abandoned = null;
        }
        try {
            if (stamps == null) stamps = create.get();
        } catch (Throwable error) {
            started.done.accept("Could not start the GPU profiler: " + error);
            return false;
        }
        // some backends can only time whole render passes
        boolean passLevel = GpuProfileBackend.passLevelOnly(environment);
        if (passLevel) {
            environment.put("timing", "per render pass (Apple GPUs resolve timestamps at encoder boundaries)");
        }
        synchronized (presentLock) {
            // Frees every ring entry and starts reporting from the current frame, so frames before
            // the session are never reported.
            Arrays.fill(presentFrames, -1L);
            nextPresentFrame = frameId;
        }
        session = new GpuProfileSession(started, now, environment, passLevel);
        timingPresent = true;
        draining = false;
        drainFrames = 0;
        frameTimed = false;
        slot = 0;
        // With every slot DISCARDED, the first collect of each slot succeeds without a readback.
        for (int i = 0; i < SLOTS; i++) counts[i] = DISCARDED;
        return true;
    }

    /**
     * Walks frames in order from nextPresentFrame to last and reports each one still owning its
     * ring entry, passing over frames with no entry. Returns false when it stops at a pending
     * present, which leaves that frame and every later one for the next call.
     */
    private static boolean takePresents(GpuProfileSession current, long last, boolean force) {
        while (nextPresentFrame <= last) {
            int index = (int) (nextPresentFrame % PRESENT_FRAMES);
            if (presentFrames[index] == nextPresentFrame) {
                // a handed-off present still in flight is left for a later call unless forced
                if (presentPending[index] && !force) return false;
                current.frameEnded(presentWaitNanos[index], presentThreads[index], presentPending[index]);
                presentFrames[index] = -1L;
            }
            nextPresentFrame++;
        }
        return true;
    }

    /**
     * Reads a slot's 2 * count queries into readBuffer and passes them to the session with the
     * slot's keys and draw counts. Returns true at once for a DISCARDED slot, and false with the
     * slot unchanged when the results are not ready.
     */
    private static boolean collect(int index) {
        int count = counts[index];
        if (count < 0) return true;
        GpuStamps active = stamps;
        int base = index * QUERIES_PER_FRAME;
        // an empty slot skips the readback
        if (count > 0 && !active.read(base, count * 2, readBuffer)) return false;
        // A slot with zero samples still adds a frame, carrying its CPU time and overflow flag.
        session.addFrame(keys[index], draws[index], readBuffer, count, cpuNanos[index], overflowed[index], keyParts);
        if (count > 0) active.recycle(base, count * 2);
        // Marks the slot collected, so collecting it again is a no-op.
        counts[index] = DISCARDED;
        return true;
    }

    // drained is false when the drain timed out; the stamps are then kept aside and closed later
    private static void finish(boolean drained) {
        GpuProfileSession done = session;
        session = null;
        recording = false;
        draining = false;
        timingPresent = false;
        synchronized (presentLock) {
            // Forcing reports every remaining frame, including presents still pending.
            takePresents(done, frameId, true);
        }
        GpuStamps closing = stamps;
        stamps = null;
        if (drained) closing.close();
        else abandoned = closing;
        // Pipeline ids point at labels that clearNames is about to drop.
        pipelineIds.clear();
        String summary;
        try {
            // Written before clearNames because the report reads labelNames and keyParts.
            summary = GpuProfileReport.write(done, labelNames, keyParts);
        } catch (Throwable error) {
            summary = "GPU profile finished, but the report could not be written: " + error;
        }
        clearNames();
        done.request.done.accept(summary);
    }

    // a new session should not inherit the previous session's labels and keys
    private static void clearNames() {
        // Drops only labels added after class load, so fixed ids such as NO_PASS at 0 stay valid.
        labelNames.subList(FIXED_LABELS, labelNames.size()).clear();
        labelIds.clear();
        for (int i = 0; i < FIXED_LABELS; i++) labelIds.put(labelNames.get(i), i);
        keyIds.clear();
        keyParts.clear();
        shaderNames.clear();
        passLabel = NO_PASS;
        encoderPass = NO_PASS;
        drawLabel = UNNAMED;
    }

    /**
     * Drops any session or request without writing a report or calling its callback, and closes
     * both stamp stores.
     */
    public static void shutdown() {
        session = null;
        request = null;
        recording = false;
        draining = false;
        timingPresent = false;
        if (stamps != null) {
            stamps.close();
            stamps = null;
        }
        if (abandoned != null) {
            abandoned.close();
            abandoned = null;
        }
        pipelineIds.clear();
        clearNames();
    }

    public static long presentStart() {
        // 0 stands for an untimed present, and presentWait ignores it.
        return timingPresent ? System.nanoTime() : 0L;
    }

    public static void presentWait(long startNanos, boolean present) {
        // Charges the wait to the frame still running.
        if (timingPresent) presentWait(startNanos, present, frameId);
    }

    // marks the current frame's present as handed off; returns its frame id, or -1 when presents are not timed
    public static long presentHandedOff() {
        if (!timingPresent) return -1L;
        synchronized (presentLock) {
            int index = (int) (frameId % PRESENT_FRAMES);
            // Only a frame still owning its ring entry is marked pending; its id is returned in
            // either case, so a later presentWait can name the frame.
            if (presentFrames[index] == frameId) presentPending[index] = true;
            return frameId;
        }
    }

    // adds present wait time to the given frame
    public static void presentWait(long startNanos, boolean present, long frame) {
        if (!timingPresent || frame < 0L || startNanos == 0L) return;
        // Measured before taking the lock; several waits on one frame add up.
        long waited = System.nanoTime() - startNanos;
        int index = (int) (frame % PRESENT_FRAMES);
        synchronized (presentLock) {
            // the frame has already left the ring
            if (presentFrames[index] != frame) return;
            presentWaitNanos[index] += waited;
            // A call with present set finishes a handed-off present and records the thread that
            // did it, which lets takePresents report the frame.
            if (present) {
                presentThreads[index] = Thread.currentThread().getName();
                presentPending[index] = false;
            }
        }
    }

    /**
     * Returns the existing id or appends the name, so ids are indexes into labelNames counting up
     * from 0.
     */
    public static int label(String name) {
        int id = labelIds.getInt(name);
        if (id < 0) {
            id = labelNames.size();
            labelNames.add(name);
            labelIds.put(name, id);
        }
        return id;
    }

    public static void pass(@Nullable Supplier<String> label) {
        String name = label == null ? null : label.get();
        // A missing supplier, or one that yields null, selects UNNAMED; setting a pass resets the
        // draw label.
        passLabel = name == null ? UNNAMED : label(name);
        drawLabel = UNNAMED;
    }

    public static void pass(String label) {
        passLabel = label(label);
        drawLabel = UNNAMED;
    }

    // renames the current pass without resetting the draw label
    public static void renamePass(String label) {
        passLabel = label(label);
    }

    public static long labels() {
        // Pass id in the high 32 bits, draw id in the low 32: pass 3 and draw 5 give
        // 0x0000000300000005, and restoreLabels splits it back.
        return ((long) passLabel << 32) | (drawLabel & 0xFFFFFFFFL);
    }

    public static void restoreLabels(long labels) {
        passLabel = (int) (labels >>> 32);
        drawLabel = (int) labels;
    }

    public static <T> void pipeline(T pipeline, Function<T, String> name) {
        // Keyed by object identity, so name is applied only the first time a pipeline is seen in a
        // session.
        int id = pipelineIds.getInt(pipeline);
        if (id < 0) {
            id = label(name.apply(pipeline));
            pipelineIds.put(pipeline, id);
        }
        drawLabel = id;
    }

    public static void legacyLabel(@Nullable String name) {
        legacyLabel = name;
    }

    public static @Nullable String legacyLabel() {
        return legacyLabel;
    }

    private static @Nullable String legacyLabel;

    // names of shader programs, keyed by identity
    public static void shaderName(@Nullable Object program, String name) {
        // The first name recorded for a program is kept.
        if (program != null) shaderNames.putIfAbsent(program, name);
    }

    public static String shaderName(@Nullable Object program) {
        return program == null ? "(no shader)" : shaderNames.getOrDefault(program, "(unnamed shader)");
    }

    // interns a (pass, label) pair as a sample key
    public static int key(int pass, int label) {
        // Packed like labels(); the id is the index into keyParts, which keeps the pair for the
        // report.
        long packed = ((long) pass << 32) | (label & 0xFFFFFFFFL);
        int id = keyIds.get(packed);
        if (id < 0) {
            id = keyParts.size();
            keyParts.add(new long[]{pass, label});
            keyIds.put(packed, id);
        }
        return id;
    }

    public static void beginDraw(@Nullable Object context, int drawCount) {
        begin(context, key(passLabel, drawLabel), drawCount);
    }

    public static void beginDraw(@Nullable Object context, String label, int drawCount) {
        begin(context, key(passLabel, label(label)), drawCount);
    }

    // remembers which pass opened the encoder
    public static void beginPass(@Nullable Object context) {
        encoderPass = passLabel;
        // The pass-begin sample counts zero draws and is filed under the opening pass.
        begin(context, key(passLabel, PASS_BEGIN), 0);
    }

    // on pass-level backends, a pass continuing the open encoder is merged into the pass that opened it
    public static void passContinued() {
        if (session.passLevel) session.mergePasses(encoderPass, passLabel);
    }

    public static void beginOp(@Nullable Object context, int op) {
        // Encoder operations are filed under the ENCODER pass, with the operation as the label.
        begin(context, key(ENCODER, op), 0);
    }

    public static void begin(@Nullable Object context, int key, int drawCount) {
        // depth is counted even when the context is rejected, so the matching end still balances
        // it.
        if (depth++ != 0 || !stamps.accepts(context)) return;
        open(context, key, drawCount);
    }

    public static void end(@Nullable Object context) {
        // Ignores an unmatched end at depth 0 and inner ends; a sample that never opened, because
        // of overflow or a rejected context, writes no end stamp.
        if (depth == 0 || --depth != 0 || !sampleOpen) return;
        close(context);
    }

    public static void discard() {
        // marks the open sample as discarded
        if (sampleOpen) keys[slot][cursor] = DISCARDED;
    }

    public static void beginFlush(@Nullable Object context, int op) {
        if (!recording || context == null || flushOpen || !stamps.accepts(context)) return;
        // An open sample is closed around the flush, so the flush is timed on its own, and its key
        // is kept to reopen it afterwards.
        resumeAfterFlush = sampleOpen;
        if (sampleOpen) {
            resumeKey = keys[slot][cursor];
            close(context);
        }
        open(context, key(ENCODER, op), 0);
        // Stays false if the slot overflowed, in which case endFlush does nothing.
        flushOpen = sampleOpen;
    }

    public static void endFlush(@Nullable Object context) {
        if (!flushOpen) return;
        flushOpen = false;
        close(context);
        // a resumed sample is marked as continued rather than counted as new draws
        if (resumeAfterFlush) open(context, resumeKey, CONTINUED);
    }

    // each sample takes two queries: its start at cursor * 2 and its end at cursor * 2 + 1
    private static void open(@Nullable Object context, int key, int drawCount) {
        // A full slot sets its overflow flag and opens nothing, so the frame keeps only its first
        // 8192 samples.
        if (cursor == SAMPLES_PER_FRAME) {
            overflowed[slot] = true;
            return;
        }
        // Slot 1, sample 3 writes its start to query 16384 + 6 = 16390.
        stamps.write(slot * QUERIES_PER_FRAME + cursor * 2, context);
        keys[slot][cursor] = key;
        draws[slot][cursor] = drawCount;
        sampleOpen = true;
    }

    private static void close(@Nullable Object context) {
        sampleOpen = false;
        // The matching end goes to 16391; cursor advances only here.
        stamps.write(slot * QUERIES_PER_FRAME + cursor * 2 + 1, context);
        cursor++;
    }
}
