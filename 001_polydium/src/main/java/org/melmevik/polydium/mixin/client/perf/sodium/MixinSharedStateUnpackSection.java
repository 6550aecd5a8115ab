/*
 * Adds a volatile SectionStates.Shared slot to each cloned section, read and written through the
 * two SectionStates.Access methods.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.melmevik.polydium.client.perf.SectionStates;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the shared unpacked state used by {@link MixinSharedStateUnpack} on the cloned section itself.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection", remap = false)
public abstract class MixinSharedStateUnpackSection implements SectionStates.Access {
    /**
     * volatile makes a value written on one thread visible to reads from other threads.
     */
    @Unique private volatile SectionStates.Shared polydium$states;

    @Override public SectionStates.Shared polydium$states() { return polydium$states; }
    @Override public void polydium$states(SectionStates.Shared value) { polydium$states = value; }
}
