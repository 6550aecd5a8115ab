/*
 * Gives mixin code direct access to the long array in which Sodium's BitArray stores its bits.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the backing words of Sodium's BitArray.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.collections.BitArray", remap = false)
public interface BitArrayAccessor {
    /**
     * Returns the field's own array, so writes through it change the BitArray.
     */
    @Accessor(value = "words", remap = false)
    long[] polydium$words();
}
