/*
 * Takes every particle whose method_3086 check is false out of an ArrayDeque in one removeIf pass,
 * collecting them into a list, and then iterates only that list. The queue has already changed
 * when of returns, whether or not the iterator is used.
 */
package org.melmevik.polydium.client.perf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.class_703;

/**
 * Removes the dead particles from a queue up front and iterates only those.
 */
public final class DeadParticleIterator<P> implements Iterator<P> {
    private final List<P> dead;
    private int next;

    private DeadParticleIterator(List<P> dead) {
        this.dead = dead;
    }

    /** Returns null for collections other than {@link ArrayDeque}. */
    public static <P> Iterator<P> of(Iterable<P> particles) {
        if (particles instanceof ArrayDeque<P> queue) {
            final List<P> dead = new ArrayList<>();
            // dead.add always returns true, so removeIf removes exactly the particles it collects;
            // elements that are not particles are kept.
            queue.removeIf(p -> p instanceof class_703 particle && (!particle.method_3086() && dead.add(p)));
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
        // The list is in queue order because removeIf visits the deque from head to tail.
        return dead.get(next++);
    }

    // the particles were already removed from the queue in of()
    @Override
    public void remove() {
    }
}
