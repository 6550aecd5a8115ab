package org.melmevik.polydium.client.perf;

import java.util.Arrays;

/**
 * Frame-rate figures from frame timestamps: a smoothed FPS, the average FPS, and the 1% and 0.1%
 * lows (the FPS of the slowest 1% and 0.1% of frames) over the last {@link #SAMPLES} frames. The
 * figures are recomputed twice a second.
 */
public final class FrameStats {
    /** The frames kept for the average and the lows. */
    static final int SAMPLES = 1000;
    private static final long UPDATE_NANOS = 500_000_000L;
    /** Weight of the newest frame in the smoothed FPS. */
    private static final double SMOOTHING = 0.1;

    public double smooth;
    public double average;
    public double onePercentLow;
    public double pointOnePercentLow;

    private final long[] frameNanos = new long[SAMPLES];
    private final long[] sorted = new long[SAMPLES];
    private int count;
    private int next;
    private long lastFrame;
    private long lastUpdate;
    private boolean running;
    private double smoothNanos;

    /**
     * Records a frame finished at {@code now}; returns true when the figures were recomputed. The
     * first frame after construction or {@link #pause()} only starts the clock.
     */
    public boolean frame(long now) {
        if (!running) {
            running = true;
            lastFrame = now;
            lastUpdate = now;
            return false;
        }
        long frame = now - lastFrame;
        lastFrame = now;
        if (frame <= 0) return false;
        frameNanos[next] = frame;
        next = (next + 1) % SAMPLES;
        if (count < SAMPLES) count++;
        smoothNanos = smoothNanos == 0 ? frame : smoothNanos + (frame - smoothNanos) * SMOOTHING;
        if (now - lastUpdate < UPDATE_NANOS) return false;
        lastUpdate = now;
        update();
        return true;
    }

    /** Stops the clock, so the gap until the next frame is not counted as a frame. */
    public void pause() {
        running = false;
    }

    private void update() {
        System.arraycopy(frameNanos, 0, sorted, 0, count);
        Arrays.sort(sorted, 0, count);
        long total = 0;
        for (int index = 0; index < count; index++) total += sorted[index];
        smooth = 1e9 / smoothNanos;
        average = 1e9 * count / total;
        onePercentLow = low(count / 100);
        pointOnePercentLow = low(count / 1000);
    }

    /** The FPS over the slowest {@code frames} frames, at least one. */
    private double low(int frames) {
        int taken = Math.max(1, frames);
        long total = 0;
        for (int index = count - taken; index < count; index++) total += sorted[index];
        return 1e9 * taken / total;
    }
}
