package org.melmevik.polydium.client.perf;

/**
 * Chooses each frame's present path on the Vulkan backend. When the surface lets the acquire be
 * deferred (an uncapped present mode), the frame presents on the present thread and its acquire
 * times are recorded. The next frame's image is acquired early, right after presenting, when the
 * surface cannot defer (the acquire blocks on the display) or when the measured acquires on the
 * present-thread path take long enough to be worth overlapping with the next frame's work.
 */
public final class FramePath {
    /** An average acquire at or above this is worth taking early. */
    static final long SLOW_ACQUIRE_NANOS = 500_000L;
    /** Weight of the newest acquire in the running average. */
    private static final double WEIGHT = 0.1;

    private static boolean usesWorker;
    /** Acquire time recorded since the last submitted frame, and whether there was any. */
    private static long frameAcquire;
    private static boolean acquired;
    private static double averageAcquire;

    private FramePath() {
    }

    /** Whether the frame after the one just presented acquires its image early. */
    public static boolean nextFrameAcquiresEarly(boolean canDeferAcquire) {
        return !canDeferAcquire || averageAcquire >= SLOW_ACQUIRE_NANOS;
    }

    /** Decides the path of the frame about to be submitted. */
    public static void beginFrame(boolean canDeferAcquire) {
        usesWorker = canDeferAcquire;
    }

    /** Whether the current frame presents on the present thread. */
    public static boolean frameUsesWorker() {
        return usesWorker;
    }

    /** Records how long an acquire on the present-thread path took. */
    public static void recordAcquire(long nanos) {
        frameAcquire += nanos;
        acquired = true;
    }

    /** The frame was submitted: its recorded acquire time joins the running average. */
    public static void frameSubmitted() {
        if (!acquired) return;
        averageAcquire = averageAcquire == 0 ? frameAcquire : averageAcquire + (frameAcquire - averageAcquire) * WEIGHT;
        frameAcquire = 0;
        acquired = false;
    }
}
