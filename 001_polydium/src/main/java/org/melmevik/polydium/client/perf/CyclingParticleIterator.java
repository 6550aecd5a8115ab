/*
 * Walks a queue by removing and re-adding: next removes the head, and the following hasNext or
 * next adds it back at the tail unless remove was called in between. remaining counts down from
 * the starting size, so exactly that many elements are visited even though the queue keeps growing
 * at the tail. If a caller stops right after next, without another hasNext or next, that element
 * stays off the queue.
 */
package org.melmevik.polydium.client.perf;

import com.google.common.collect.EvictingQueue;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Iterates a particle queue by taking each particle from the head and putting it back at the tail
 * unless it was removed, so after a full pass the queue is in its original order without the
 * removed particles.
 */
public final class CyclingParticleIterator<P> implements Iterator<P> {
    private final Queue<P> queue;
    private int remaining;
    private P current;

    private CyclingParticleIterator(Queue<P> queue) {
        this.queue = queue;
        // The size is fixed at creation, so elements added during iteration are not visited in
        // this pass.
        remaining = queue.size();
    }

    /** Returns null for collections other than {@link ArrayDeque} and {@link EvictingQueue}. */
    public static <P> Iterator<P> of(Iterable<P> particles) {
        // Other Iterables get null, so the caller needs its own way to iterate them.
        if (!(particles instanceof ArrayDeque) && !(particles instanceof EvictingQueue)) {
            return null;
        }
        return new CyclingParticleIterator<>((Queue<P>) particles);
    }

    @Override
    public boolean hasNext() {
        // Puts the last element back before checking, so the final element is re-added when
        // hasNext ends the loop with false.
        requeue();
        return remaining > 0;
    }

    @Override
    public P next() {
        requeue();
        if (remaining <= 0) {
            throw new NoSuchElementException();
        }
        remaining--;
        return current = queue.remove();
    }

    @Override
    public void remove() {
        if (current == null) {
            // Calling remove twice, or before next, throws as the Iterator contract requires.
            throw new IllegalStateException();
        }
        // already taken off the queue; just don't put it back
        current = null;
    }

    private void requeue() {
        if (current != null) {
            // The element was removed first, so the queue is one below its earlier size and an
            // EvictingQueue at capacity does not evict on re-add.
            queue.add(current);
            current = null;
        }
    }
}
