package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * Restartable iterator over a list whose {@link #remove} swaps the last element into the removed
 * slot, giving O(1) removal without preserving order. Removed elements are passed to the callback.
 */
public final class SwapRemoveIterator<V> implements ObjectIterator<V> {
    public final ArrayList<V> list = new ArrayList<>();
    private final Consumer<V> onRemove;
    private int index;

    public SwapRemoveIterator(Consumer<V> onRemove) {
        this.onRemove = onRemove;
    }

    public SwapRemoveIterator<V> restart() {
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

        var removed = list.get(--index);
        var last = list.removeLast();
        if (index < list.size()) {
            list.set(index, last);
        }

        onRemove.accept(removed);
    }
}
