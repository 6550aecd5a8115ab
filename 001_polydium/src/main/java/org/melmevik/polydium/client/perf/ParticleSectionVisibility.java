/*
 * Declares an accessor pair for reading and storing one long tick value on an implementing object.
 */
package org.melmevik.polydium.client.perf;

/**
 * Remembers the tick at which a particle's section was last seen visible.
 */
public final class ParticleSectionVisibility {
    private ParticleSectionVisibility() {
    }

    public interface Access {
        long polydium$sectionVisibleTick();

        void polydium$sectionVisibleTick(long tick);
    }
}
