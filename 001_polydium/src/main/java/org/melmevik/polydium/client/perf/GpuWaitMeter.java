/*
 * Callers bracket each wait with beginWait and endWait, report pre-pass cost through addCullFrame
 * or addCullCost, and call frame once per frame. A window only closes inside endWait, once 0.5 s
 * have passed since windowStart. At that point endWait turns the accumulated times into shares,
 * updates the remembered estimates, recomputes cullingPays and zeroes the counters for the next
 * window.
 */
package org.melmevik.polydium.client.perf;

/**
 * Whether the culling pre-passes give back more time than they spend, judged from the share of
 * each half-second window spent waiting compared with the share spent culling. After a run of
 * culled windows the verdict clears so it gets tested again.
 */
public final class GpuWaitMeter {
    private static final long WINDOW = 500_000_000L;
    /** Per-window decay of the remembered shares. */
    private static final double DECAY = 0.95;
    /** Below this wait share culling is never considered worth it. */
    private static final double MIN_WAIT = 0.02;
    /** Factor applied to the wait share when a test showed culling hid nothing. */
    private static final double NO_GAIN = 2.0;
    /** Number of culled windows after which culling stops paying until tested again. */
    private static final int PROBE_AT = 60;

    private static long windowStart = System.nanoTime();
    /**
     * waited and culled are nanosecond totals for the open window, and both are zeroed when it
     * closes.
     */
    private static long waited;
    private static long waitStart;
    private static long culled;
    private static long lastCullSpan;
    private static int frames;
    private static int lastCullFrames;
    /**
     * Counts consecutive windows in which culling ran; the first window without culling resets it.
     */
    private static int cullWindows;
    private static boolean cullingRan;
    private static boolean cullingTested;
    private static boolean cullingHid;
    private static boolean cullingPays;
    /** Whether the last culled window was tested. */
    private static boolean warm;
    /** Share of the last window spent waiting. */
    private static double share;
    /** Wait share with the pre-passes off. */
    private static double waitWithoutCulling;
    private static double cullShare;
    /** Cost share measured while culling was off. */
    private static double teardown;

    private GpuWaitMeter() {
    }

    public static void beginWait() {
        waitStart = System.nanoTime();
    }

    public static void endWait() {
        long now = System.nanoTime();
        waited += now - waitStart;
        if (now - windowStart < WINDOW) return;
        long span = now - windowStart;
        share = (double) waited / span;
        boolean trial = false;
        // Culling ran in this window. Its cost share is only taken as measured when the previous
        // culled window was tested.
        if (cullingRan) {
            if (warm) {
                cullShare = (double) culled / span;
                teardown = 0;
            }
            // Decays by 0.95 per window but never falls below the latest share.
            waitWithoutCulling = Math.max(share, waitWithoutCulling * DECAY);
            if (cullingTested && !cullingHid) {
                // Example: a wait share of 0.05 pushes cullShare to at least 0.10, which the wait
                // cannot exceed. With a steady 0.05 wait and no teardown, it then takes 14 windows
                // (0.10 × 0.95^14 ≈ 0.049) before culling can pay again.
                cullShare = Math.max(cullShare, waitWithoutCulling * NO_GAIN);
            } else {
                trial = !warm;
            }
            warm = cullingTested;
            cullWindows++;
            lastCullSpan = span;
            lastCullFrames = frames;
        } else {
            // While culling is off the wait share is measured directly and replaces the decayed
            // estimate.
            waitWithoutCulling = share;
            cullShare *= DECAY;
            teardown = Math.max(teardown * DECAY, (double) culled / span);
            // Culling was just switched off and frames got no slower: it did not pay.
            if (cullWindows > 0 && !cullingPays && lastCullFrames > 0 && frames > 0
                    && (double) lastCullSpan / lastCullFrames >= (double) span / frames) {
                // In this condition cullingPays is still the previous verdict. The test compares
                // mean frame times, lastCullSpan / lastCullFrames against span / frames.
                cullShare = Math.max(cullShare, waitWithoutCulling * NO_GAIN);
            }
            cullWindows = 0;
            warm = false;
        }
        // Example: a wait of 0.10 against a cullShare of 0.03 and a teardown of 0.01 pays. Any
        // verdict turns false once 60 culled windows, about 30 s, have run in a row.
        cullingPays = (trial || waitWithoutCulling > Math.max(cullShare + teardown, MIN_WAIT)) && cullWindows < PROBE_AT;
        windowStart = now;
        waited = 0;
        culled = 0;
        frames = 0;
        cullingRan = false;
        cullingTested = false;
        cullingHid = false;
    }

    /** Records the cost of one culling pre-pass. */
    public static void addCullFrame(long nanos, boolean tested, boolean hiding) {
        culled += nanos;
        cullingRan = true;
        cullingTested |= tested;
        cullingHid |= hiding;
    }

    public static void frame() {
        frames++;
    }

    /** Costs that are not a pre-pass but count against culling. */
    public static void addCullCost(long nanos) {
        culled += nanos;
    }

    public static boolean cullingPays() {
        return cullingPays;
    }

    /** The share of the last window spent waiting. */
    public static double waitShare() {
        return share;
    }
}
