/*
 * Makes the directional vis graph reuse one BitArray per graph instance where it would otherwise
 * copy the block set. The first call stores a real copy as scratch. Each later call overwrites
 * that scratch array's words with the source words, using the accessor.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.util.collections.BitArray;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.occlusion.DirectionalVisGraph", remap = false)
public abstract class MixinVisGraphScratch {
    /**
     * This array belongs to one graph instance and is returned to every resolveWithDirections call
     * on it. Its contents are valid only until the next call on that graph.
     */
    @Unique
    private BitArray polydium$visited;

    @Redirect(
        method = "resolveWithDirections",
        at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/util/collections/BitArray;copy()Lnet/caffeinemc/mods/sodium/client/util/collections/BitArray;")
    )
    private BitArray polydium$copyIntoScratch(BitArray blocks) {
        BitArray visited = polydium$visited;
        // The first call allocates through copy(), which also fixes the size of the scratch array
        // that later calls write into.
        if (visited == null) {
            return polydium$visited = blocks.copy();
        }

        // Reuse the scratch array by copying the words instead of allocating a new copy.
        long[] from = ((BitArrayAccessor) blocks).polydium$words();
        // Exactly from.length words are copied, so the scratch array must be at least as long as
        // every later source. Any extra words after that are left as they were.
        System.arraycopy(from, 0, ((BitArrayAccessor) visited).polydium$words(), 0, from.length);
        return visited;
    }
}
