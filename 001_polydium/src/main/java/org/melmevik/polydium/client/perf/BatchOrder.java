/*
 * Sorts each contiguous run of matching list elements in place through subList views, so
 * non-matching elements act as fixed separators.
 */
package org.melmevik.polydium.client.perf;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Sorts maximal runs of sortable elements in place; everything else stays where it is, so elements
 * outside a run keep their order relative to it.
 */
public final class BatchOrder {
    private BatchOrder() {
    }

    public static <T> void sortRuns(List<T> items, Predicate<? super T> sortable, Comparator<? super T> order) {
        var size = items.size();
        for (var start = 0; start < size; start++) {
            if (!sortable.test(items.get(start))) {
                continue;
            }
            var end = start + 1;
            while (end < size && sortable.test(items.get(end))) {
                end++;
            }
            if (end - start > 1) {
                // A subList view writes its sort back into the backing list, so only positions
                // start to end-1 change.
                items.subList(start, end).sort(order);
            }
            // The element at end is unsortable or past the list, so the loop's increment moves
            // beyond it. For S S n S, the run 0–1 is sorted, index 2 is skipped and the lone S at
            // 3 is left as it is.
            start = end;
        }
    }
}
