/*
 * Holds one shared thread reference, written and read as a volatile field.
 */
package org.melmevik.polydium.client.perf;

public final class LightNibbleView {
    public static volatile Thread viewer;

    private LightNibbleView() {
    }
}
