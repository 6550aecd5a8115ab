/*
 * Iterates the public list front to back with a cursor. remove() drops the element just returned
 * by moving the last element into its slot. It then steps the cursor back so the moved element is
 * visited next, and passes the removed element to the callback. Callers fill list directly and
 * call restart() before each pass.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * An {@link ObjectIterator} over a {@link java.util.ArrayList} with O(1) removal that reorders
 * elements: when a non-last element is removed, the last element moves into its place. Removed
 * elements are passed to the removal callback.
 *
 * <p>Can be reused via {@link #restart()}.
 */
public final class SwapRemoveIterator<V> implements ObjectIterator<V> {

    public final java.util.ArrayList<V> list = new ArrayList<>();
    private final Consumer<V> onRemove;
    private int index;

    public SwapRemoveIterator(Consumer<V> onRemove) {
        this.onRemove = onRemove;
    }

    public SwapRemoveIterator<V> restart() {
        // Only rewinds the cursor; the list contents stay.
        index = 0;
        return this;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public V next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        return list.get(index++);
    }

    @Override
    public void remove() {
        if (index == 0) {
            throw new IllegalStateException();
        }

        // The cursor steps back onto the removed slot, so next() returns the element moved there:
        // [a,b,c] after next()=a and remove() becomes [c,b], and next() returns c.
        V removed = list.get(--index);
        V last = list.removeLast();

        // When the removed element was itself last, removeLast already dropped it and nothing
        // moves.
        if (index < list.size()) {
            list.set(index, last);
        }

        onRemove.accept(removed);
    }
}
