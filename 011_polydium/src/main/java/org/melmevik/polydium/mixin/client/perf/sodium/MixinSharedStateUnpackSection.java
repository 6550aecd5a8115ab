/*
 * mixes a field into sodium's cloned chunk section so other code can attach an unpacked block
 * state array and later read it back through the getter and setter pair.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.minecraft.class_2680;

import org.melmevik.polydium.client.perf.SectionStates;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * stores an unpacked block state array on each {@code ClonedChunkSection}, exposed through
 * {@link SectionStates.Access}.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/world/cloned/ClonedChunkSection", remap = false)
public abstract class MixinSharedStateUnpackSection implements SectionStates.Access {

    /**
     * volatile, so an array set on one thread is seen by readers on other threads; it stays null
     * until the setter first runs.
     */
    @Unique
    private volatile class_2680[] polydium$states;

    @Override
    public class_2680[] polydium$states() {
        return this.polydium$states;
    }

    @Override
    public void polydium$states(class_2680[] states) {
        this.polydium$states = states;
    }

}
