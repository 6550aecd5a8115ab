/*
 * Gates region scanning across passes. scan remembers the region it answered for, markPending
 * flags that region, and endPass makes the flagged set the next pass's always-scan set.
 * markPending must follow the scan call for the same region, because it uses the last region given
 * to scan.
 */
package org.melmevik.polydium.compat;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

public final class XaeroRegionScanGate {

    private static final int IDLE_PASS_MASK = 7;

    private ReferenceOpenHashSet<Object> previous = new ReferenceOpenHashSet<>();
    private ReferenceOpenHashSet<Object> pending = new ReferenceOpenHashSet<>();
    private Object current;
    private int pass;

    // Regions left pending last pass are always scanned; the rest once every eight passes, staggered per region.
    public boolean scan(Object region) {
        this.current = region;
        // Example: a region with identity hash 13 is scanned when pass plus 13 is a multiple of
        // eight, so on passes 3, 11, 19 and so on.
        return this.previous.contains(region) || ((this.pass + System.identityHashCode(region)) & IDLE_PASS_MASK) == 0;
    }

    public void markPending() {
        this.pending.add(this.current);
    }

    public void endPass() {
        // Swapping the two sets reuses them instead of allocating new ones each pass.
        ReferenceOpenHashSet<Object> swap = this.previous;
        this.previous = this.pending;
        this.pending = swap;
        this.pending.clear();
        this.current = null;
        // Only the low three bits matter, so wrapping past the int maximum keeps the stagger
        // intact.
        this.pass++;
    }
}
