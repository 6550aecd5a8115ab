package org.melmevik.polydium.client.perf;

import com.google.common.collect.EvictingQueue;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;

/*
 * Iterates a particle queue exactly once by taking each particle off the head
 * and putting it back on the tail, unless it was removed through the iterator.
 */
public final class CyclingParticleIterator<P> implements Iterator<P> {
	private final Queue<P> queue;

	private int remaining;

	private P current;

	private CyclingParticleIterator(Queue<P> queue) {
		this.queue = queue;
		this.remaining = queue.size();
	}

	public static <P> Iterator<P> of(Iterable<P> particles) {
		return particles instanceof ArrayDeque || particles instanceof EvictingQueue ? new CyclingParticleIterator<>((Queue<P>) particles) : null;
	}

	@Override
	public boolean hasNext() {
		requeue();
		return remaining > 0;
	}

	@Override
	public P next() {
		requeue();
		if (remaining <= 0) {
			throw new NoSuchElementException();
		}
		remaining -= 1;
		return current = queue.remove();
	}

	@Override
	public void remove() {
		if (current == null) {
			throw new IllegalStateException();
		}
		current = null;
	}

	private void requeue() {
		if (current != null) {
			queue.add(current);
			current = null;
		}
	}
}
