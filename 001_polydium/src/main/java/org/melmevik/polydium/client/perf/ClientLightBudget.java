/*
 * Paces client light updates per frame. begin starts the frame clock and takes the ticked and
 * flush flags; takeNext is asked before each update and says whether it may run now. In a frame
 * without a game tick, updates run freely for the first 2 ms. After that, or for a whole tick
 * frame, they are held until deferring has lasted over 50 ms. Calls with client false are always
 * allowed and change nothing.
 */
package org.melmevik.polydium.client.perf;

import org.melmevik.polydium.client.PolydiumToggles;

public final class ClientLightBudget {
    // time per frame that client light updates may take
    private static final long BUDGET_NS = 2_000_000L;
    // updates deferred for longer than this run regardless of the budget
    private static final long MAX_DELAY_NS = 50_000_000L;
    private static long start;
    private static long deferredSince;
    private static boolean deferred;
    private static boolean tickFrame;
    private static boolean flushing;
    // set when a game tick ran since the last frame
    public static boolean ticked;
    // set to run every pending update in the next frame
    public static boolean flush;

    private ClientLightBudget() {
    }

    public static void begin(boolean client) {
        if (!client) {
            return;
        }

        start = System.nanoTime();
        // flush is consumed here, so a flush request affects exactly one frame.
        flushing = flush;
        flush = false;
        tickFrame = ticked && PolydiumToggles.clientLightBudget;
        ticked = false;
        // deferredSince is kept only while the last frame deferred something, so the 50 ms limit
        // is measured from the first frame that started deferring.
        if (!deferred) {
            deferredSince = 0L;
        }
        deferred = false;
    }

    public static boolean takeNext(boolean client) {
        if (!client || flushing || !PolydiumToggles.clientLightBudget) {
            return true;
        }

        final var now = System.nanoTime();
        // In a tick frame the time check is skipped, so updates are held from the first one.
        if (!tickFrame && now - start < BUDGET_NS) {
            return true;
        }
        if (deferredSince == 0L) {
            // The start of the frame is used, not now. If deferring began in a frame starting at
            // 0, later frames keep that, and from 51 ms on takeNext returns true whatever the
            // budget.
            deferredSince = start;
        }
        if (now - deferredSince > MAX_DELAY_NS) {
            return true;
        }
        deferred = true;
        return false;
    }
}
