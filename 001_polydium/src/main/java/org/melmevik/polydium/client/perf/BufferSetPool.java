/*
 * Free list of linked reference sets, handed out by take and returned through release. apply
 * ignores its argument, so the pool can be passed where a Function is expected. Released sets are
 * cleared before they are pooled.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;

import java.util.function.Function;

/**
 * Recycles cleared {@link ReferenceLinkedOpenHashSet}s so they keep their buckets between uses.
 * At most {@link #MAX_POOLED} sets are kept.
 */
public final class BufferSetPool implements Function<Object, Object> {

    public static final int MAX_POOLED = 256;

    private final ObjectArrayList<ReferenceLinkedOpenHashSet<Object>> free = new ObjectArrayList<>();

    @Override
    public Object apply(Object buffer) {
        return take();
    }

    @SuppressWarnings("unchecked")
    public ReferenceLinkedOpenHashSet<Object> take() {
        // pop returns the most recently released set.
        return free.isEmpty() ? new ReferenceLinkedOpenHashSet<>() : free.pop();
    }

    @SuppressWarnings("unchecked")
    public void release(Object dirtySet) {
        // Anything that is not such a set, and any set arriving once 256 are pooled, is simply not
        // kept.
        if (!(dirtySet instanceof ReferenceLinkedOpenHashSet<?> set) || free.size() >= MAX_POOLED) {
            return;
        }
        final var size = free.size();
        // An identity scan of the pooled sets keeps one set from being pooled twice and then
        // handed to two users.
        for (int i = 0; i < size; i++) {
            if (free.get(i) == set) {
                return;
            }
        }

        ((ReferenceLinkedOpenHashSet<Object>) set).clear();
        free.push((ReferenceLinkedOpenHashSet<Object>) set);
    }

    public int pooled() {
        return free.size();
    }
}
