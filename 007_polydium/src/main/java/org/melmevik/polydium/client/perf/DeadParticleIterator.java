/*
 * Pulls every particle that is no longer alive out of an ArrayDeque in one removeIf pass, then
 * iterates only over those removed particles; for any other collection type, of returns null.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.client.particle.Particle;

public final class DeadParticleIterator<P> implements Iterator<P> {
	private final List<P> dead;

	private int next;

	private DeadParticleIterator(List<P> dead) {
		this.dead = dead;
	}

	public static <P> Iterator<P> of(Iterable<P> particles) {
		if (particles instanceof ArrayDeque<P> queue) {
			List<P> dead = new ArrayList<>();
			// Elements that are not Particle instances stay in the queue; add always returns true,
			// so each dead particle is both collected and removed.
			queue.removeIf(p -> p instanceof Particle particle && !particle.isAlive() && dead.add(p));
			return new DeadParticleIterator<>(dead);
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		return next < dead.size();
	}

	@Override
	public P next() {
		if (next >= dead.size()) {
			throw new NoSuchElementException();
		}
		return dead.get(next++);
	}

	/*
	 * The dead particles were already removed from the queue in of.
	 */
	@Override
	public void remove() {
	}
}
