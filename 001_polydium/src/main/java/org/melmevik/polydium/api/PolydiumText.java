/*
 * Exposes the global font cache generation read from FontGeneration, so outside callers can
 * compare it across calls and see when it has moved.
 */
package org.melmevik.polydium.api;

import org.melmevik.polydium.client.perf.FontGeneration;

/**
 * Public access to the font cache generation kept by {@link FontGeneration}.
 */
public final class PolydiumText {
    private PolydiumText() {
    }

    /** Returns the current global font cache generation. */
    public static int generation() {
        return FontGeneration.get();
    }
}
