/*
 * Decides whether a new particle may enter a queue, thinning admissions at random as a bounded
 * queue nears capacity and admitting always into any other queue.
 */
package org.melmevik.polydium.client.perf;

import com.google.common.collect.EvictingQueue;

import java.util.Queue;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random admission into the bounded particle queues.
 */
public final class ParticleReservoir {
    private ParticleReservoir() {
    }

    /**
     * Admits every particle while at least a quarter of the queue is free, then with a probability
     * falling quadratically with the remaining space, and none once the queue is full.
     */
    public static boolean accepts(Queue<?> particles) {
        // Only an EvictingQueue exposes a capacity to read; any other queue admits everything.
        if (particles instanceof EvictingQueue<?> bounded) {
            int free = bounded.remainingCapacity();
            if (free == 0) {
                return false;
            }
            // band is a quarter of the capacity. With capacity 100 and 10 free, band is 25 and
            // admission chance is (10/25)^2 = 0.16. Below capacity 4, band is 0 and any free slot
            // admits, so the division never sees zero.
            int band = (particles.size() + free) / 4;
            if (free >= band) {
                return true;
            }
            float fraction = (float) free / band;
            return ThreadLocalRandom.current().nextFloat() < fraction * fraction;
        }
        return true;
    }
}
