package org.melmevik.polydium.client.perf;

public final class ParticleSectionVisibility {

    private ParticleSectionVisibility() {
    }

    /// Stores the latest tick at which a section was visible.
    public interface Access {
        long polydium$sectionVisibleTick();

        void polydium$sectionVisibleTick(long tick);
    }
}
