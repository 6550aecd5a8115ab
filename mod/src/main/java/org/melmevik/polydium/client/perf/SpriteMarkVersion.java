package org.melmevik.polydium.client.perf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A version for the animated-sprite marks. It advances when a sprite animation ticks or a section's
 * render state changes; code that marks active sprites from a cache compares it with the version it
 * marked under and marks again once it has moved.
 */
public final class SpriteMarkVersion {
    private static final AtomicLong VERSION = new AtomicLong();

    private SpriteMarkVersion() {
    }

    /** Returns the current version. */
    public static long current() {
        return VERSION.get();
    }

    /** Advances the version. */
    public static void bump() {
        VERSION.incrementAndGet();
    }
}
