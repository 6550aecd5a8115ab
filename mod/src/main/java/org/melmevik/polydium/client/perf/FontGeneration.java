package org.melmevik.polydium.client.perf;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The global font cache generation. It is bumped whenever the fonts or their options change (a font
 * reload, a font option update, a Fontrast config change); text caches remember the value they were
 * filled under and drop their entries once it moves.
 */
public final class FontGeneration {
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private FontGeneration() {
    }

    /** Returns the current generation. */
    public static int get() {
        return GENERATION.get();
    }

    /** Moves the generation on, so every cache filled before sees a change. */
    public static void bump() {
        GENERATION.incrementAndGet();
    }
}
