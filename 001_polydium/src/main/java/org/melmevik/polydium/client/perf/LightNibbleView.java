/*
 * Holds no instances; its single volatile field is shared across threads.
 */
package org.melmevik.polydium.client.perf;

public final class LightNibbleView {
    /** The thread that currently has a view open, or null. */
    public static volatile Thread viewer;

    private LightNibbleView() {
    }
}
