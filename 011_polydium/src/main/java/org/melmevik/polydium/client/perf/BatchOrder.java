package org.melmevik.polydium.client.perf;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Groups render types by pipeline within runs of opaque types. Types with blending keep their
 * order, since reordering them would change how overlapping translucent geometry blends.
 */
public final class BatchOrder {
    private BatchOrder() {}

    /**
     * Stably sorts each maximal run of consecutive marked items by key, leaving unmarked items in place.
     */
    public static <T> void sortRuns(final List<T> items, final Predicate<? super T> marked, final Comparator<? super T> key) {
        final int n = items.size();
        for (int i = 0; i < n; ) {
            if (!marked.test(items.get(i))) {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < n && marked.test(items.get(end))) {
                end++;
            }
            if (end - i > 1) {
                items.subList(i, end).sort(key);
            }
            i = end;
        }
    }


    public static final Comparator<Object> BY_PIPELINE = Comparator.comparingInt(e -> System.identityHashCode(((RenderType) ((Map.Entry<?, ?>) e).getKey()).pipeline()));
    public static final Predicate<Object> OPAQUE = e -> ((Map.Entry<?, ?>) e).getKey() instanceof RenderType type && !type.hasBlending();
}
