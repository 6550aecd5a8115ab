/*
 * Limits the frame rate by taking each frame's deadline from due, parking and then spinning until
 * it, and feeding the measured park overshoot into averageOvershoot. lastFrame and
 * averageOvershoot are static fields carried between calls with no synchronization. main checks
 * the two pure helpers against worked values.
 */
package org.melmevik.polydium.client.perf;

import java.util.concurrent.locks.LockSupport;

import org.lwjgl.glfw.GLFW;
import org.melmevik.polydium.compat.Mods;

/**
 * A frame limiter that holds frames on an absolute schedule: the bulk of the wait is parked once
 * with {@link LockSupport#parkNanos}, the measured overshoot is averaged into a safety margin, and
 * the final stretch is spun. If a frame arrives more than a full interval late the schedule
 * restarts from now instead of issuing back-to-back frames.
 */
public final class PreciseFrameLimiter {
    /** Spin tail before the deadline. */
    private static final long SPIN_NANOS = 500_000L;
    /** Overshoot samples at or above this are treated as stalls and do not feed the average. */
    private static final long MAX_OVERSHOOT_SAMPLE = 25_000_000L;
    /** Cap of the averaged overshoot. */
    private static final long MAX_AVERAGE_OVERSHOOT = 2_000_000L;
    /** Window events are polled after parking unless Ixeris is active. */
    private static final boolean POLL_EVENTS = !ixerisActive();

    private static long lastFrame = System.nanoTime();
    private static long averageOvershoot;

    private PreciseFrameLimiter() {
    }

    public static void limit(int fps) {
        // The interval is whole nanoseconds per frame, so 60 fps gives 16_666_666 ns.
        long due = due(lastFrame, System.nanoTime(), 1_000_000_000L / fps);

        boolean parked = false;
        long remaining;
        // The loop re-reads the clock each pass, so it may park more than once before handing over
        // to the spin.
        while ((remaining = due - System.nanoTime()) > 0L) {
            if (remaining > averageOvershoot + SPIN_NANOS) {
                // The park stops short of the deadline by the average overshoot plus the spin
                // tail. With 10 ms left and a 1 ms average, it parks for 8.5 ms.
                long sleep = remaining - averageOvershoot - SPIN_NANOS;
                long start = System.nanoTime();
                LockSupport.parkNanos(sleep);
                parked = true;
                // The overshoot is the time actually parked minus the time requested; early wakes
                // give negative samples, which averageOvershoot ignores.
                averageOvershoot = averageOvershoot(averageOvershoot, System.nanoTime() - start - sleep);
                if (POLL_EVENTS) {
                    // Keep processing window events during the wait.
                    GLFW.glfwPollEvents();
                }
            } else {
                // Inside the last averageOvershoot + SPIN_NANOS, the wait is spun.
                Thread.onSpinWait();
            }
        }

        if (!parked) {
            // A frame that never parked lets the margin decay by a sixteenth, so 1_600_000 becomes
            // 1_500_000.
            averageOvershoot -= averageOvershoot >> 4;
        }
        // Storing the deadline rather than the wake time keeps frames on the schedule even when
        // the spin wakes a little late.
        lastFrame = due;
    }

    /**
     * Whether Ixeris is loaded and enabled in its config.
     */
    private static boolean ixerisActive() {
        if (!Mods.loaded("ixeris")) {
            return false;
        }
        try {
            // Any reflective or runtime failure while reading the config counts as not active.
            Object config = Class.forName("me.decce.ixeris.core.Ixeris").getMethod("getConfig").invoke(null);
            return (Boolean) config.getClass().getMethod("isEnabled").invoke(config);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The deadline of the frame after the one that was due at {@code last}, rescheduled from
     * {@code now} instead once the frame itself ran more than a full interval late.
     */
    static long due(long last, long now, long interval) {
        long due = last + interval;
        // A frame more than one interval past its deadline restarts the schedule from now; up to
        // exactly one interval late keeps the schedule, so the next frame is not delayed.
        return now - due > interval ? now : due;
    }

    /**
     * The next averaged park overshoot, moved a tenth of the way toward the newest sample and capped.
     * Samples that are not positive or look like stalls are ignored.
     */
    static long averageOvershoot(long average, long overshoot) {
        if (overshoot > 0L && overshoot < MAX_OVERSHOOT_SAMPLE) {
            // The new average is 0.9 times the old plus 0.1 times the sample, truncated to a long
            // and capped; 0 and 1_000_000 give 100_000.
            average = Math.min((long) (average * 0.9D + overshoot * 0.1D), MAX_AVERAGE_OVERSHOOT);
        }
        return average;
    }

    /**
     * The method throws AssertionError on the first check that fails.
     */
    public static void main(String[] args) {
        // Overshoot trains the margin upward.
        check(averageOvershoot(0L, 1_000_000L) == 100_000L, "oversleep raises the margin");
        // Waking early holds steady.
        check(averageOvershoot(500_000L, -1L) == 500_000L, "early wake keeps the margin");
        // A stall must not move the average.
        check(averageOvershoot(500_000L, 30_000_000L) == 500_000L, "stall spikes are ignored");
        // 1_990_000 * 0.9 + 20_000_000 * 0.1 = 3_791_000, which the cap lowers to 2_000_000.
        check(averageOvershoot(1_990_000L, 20_000_000L) == 2_000_000L, "margin is capped");

        // On time frames advance by exactly one interval, preserving the intended rate.
        check(due(0L, 400L, 1_000L) == 1_000L, "early frame waits for the schedule");
        check(due(0L, 1_500L, 1_000L) == 1_000L, "late frame does not wait and keeps the schedule");
        check(due(0L, 2_000L, 1_000L) == 1_000L, "exactly one interval behind keeps the schedule");
        // A stutter worse than one interval resets instead of issuing back-to-back frames.
        check(due(0L, 2_001L, 1_000L) == 2_001L, "more than one interval behind restarts");
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }
}
