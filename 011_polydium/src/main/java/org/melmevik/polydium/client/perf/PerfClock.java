package org.melmevik.polydium.client.perf;

/// Shared clocks: [tick] advances once per game tick, [frame] once per rendered frame.
public final class PerfClock {

    public static long tick;

    public static long frame;

    private PerfClock() {
    }
}
