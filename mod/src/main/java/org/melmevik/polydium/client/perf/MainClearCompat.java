package org.melmevik.polydium.client.perf;

/**
 * Whether the level renderer's own clear of the main target has been replaced by another renderer.
 * The per-frame clear before the level can only be skipped while the level pass clears the main
 * target itself; an Iris shader pack renders the level into its own targets instead.
 */
public final class MainClearCompat {
    private MainClearCompat() {
    }

    public static boolean worldClearReplaced() {
        return IrisShaders.packInUse();
    }
}
