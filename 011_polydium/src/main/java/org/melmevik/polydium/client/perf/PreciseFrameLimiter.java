package org.melmevik.polydium.client.perf;

import java.util.concurrent.locks.LockSupport;

import org.lwjgl.glfw.GLFW;

/**
 * A drift-free frame limiter. Paces against an absolute schedule so sub-millisecond error does not accumulate into lost frames.
 * The wait parks most of the slice and then spin-waits the last fraction on a busy read of {@link System#nanoTime()}.
 * If the frame ran more than one interval past its slot the deadline is dropped and the next slot is measured from now, so one
 * slow frame does not leave the loop owing time it can never repay.
 *
 * <p>A standalone {@code main} checks the schedule arithmetic.
 */
public final class PreciseFrameLimiter {
	/** Spin the final stretch of the wait rather than trust {@code parkNanos} to land that close. */
	private static final long SPIN_NANOS = 500_000L;
	private static long lastFrame = System.nanoTime();

	private PreciseFrameLimiter() {}

	public static void limit(int fps) {
		// For example, at fps 60 the interval is 16_666_666 ns; fps must be positive or the
		// division throws.
		long due = due(lastFrame, System.nanoTime(), 1_000_000_000L / fps);
		long remaining;
		while ((remaining = due - System.nanoTime()) > 0L) {
			if (remaining > SPIN_NANOS) {
				// Parks only up to SPIN_NANOS before the deadline, leaving the last half
				// millisecond to the spin loop below.
				LockSupport.parkNanos(remaining - SPIN_NANOS);
				// Pump window events while waiting.
				GLFW.glfwPollEvents();
			} else {
				Thread.onSpinWait();
			}
		}
		// Advances to the scheduled slot rather than to the current time, so small overshoots do
		// not accumulate.
		lastFrame = due;
	}

	/**
	 * The next {@code System.nanoTime()} to draw a frame at: one {@code interval} out from the last frame, unless the frame
	 * already overran that slot by more than an interval, in which case measure from {@code now} instead so the schedule does
	 * not carry debt from the slow frame.
	 */
	static long due(long last, long now, long interval) {
		long due = last + interval;
		// Strictly greater: a frame exactly one interval late keeps the schedule, matching the
		// check for 2000 against 2001.
		return now - due > interval ? now : due;
	}

	// The resync rule is easy to get off by one; check it directly.
	public static void main(String[] args) {
		check(due(0, 400, 1000) == 1000, "early frame waits for the schedule");
		check(due(0, 1500, 1000) == 1000, "late frame does not wait and keeps the schedule");
		// With last 0 and interval 1000, now 2000 is 1000 past the slot, which is not more than an
		// interval.
		check(due(0, 2000, 1000) == 1000, "exactly one interval behind keeps the schedule");
		check(due(0, 2001, 1000) == 2001, "more than one interval behind restarts");
	}

	private static void check(boolean ok, String what) {
		if (!ok) throw new AssertionError(what);
	}
}
