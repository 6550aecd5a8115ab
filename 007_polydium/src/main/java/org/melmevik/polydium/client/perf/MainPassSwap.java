/*
 * Keeps at most one reopened render pass. The holder owns it until take() hands it over.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.renderpearl.api.commands.RenderPass;

/**
 * Holds one reopened render pass until it is taken.
 */
public final class MainPassSwap {
    private static RenderPass reopened;

    private MainPassSwap() {
    }

    /** Parks the reopened pass's handle, closing a stale one first. */
    public static void reopened(RenderPass pass) {
        if (reopened != null) {
            // Replacing a parked pass closes it, so it is not left open.
            reopened.close();
        }
        reopened = pass;
    }

    /**
     * The pass stays parked, and the holder is still responsible for closing it.
     */
    public static RenderPass peek() {
        return reopened;
    }

    /**
     * After taking, the caller must close the pass, since this class no longer holds it.
     */
    public static RenderPass take() {
        RenderPass pass = reopened;
        reopened = null;
        return pass;
    }
}
