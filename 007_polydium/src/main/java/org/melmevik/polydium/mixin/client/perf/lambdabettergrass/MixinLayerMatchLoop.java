/*
 * Overwrites LBGLayerTypeData.match with an explicit loop. A layer with no matchers accepts any
 * state of its own block; otherwise a state matches when at least one matcher predicate returns
 * true. Matchers are tested in list order and the loop stops at the first acceptance, so later
 * predicates are not evaluated.
 */
package org.melmevik.polydium.mixin.client.perf.lambdabettergrass;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Replaces {@code LBGLayerTypeData.match} with a plain loop over the matchers.
 * {@code remap=false}: lbg class names are not obfuscated.
 */
@Pseudo
@Mixin(targets = "dev.lambdaurora.lambdabettergrass.metadata.layer.LBGLayerTypeData", remap = false)
public abstract class MixinLayerMatchLoop {
    @Shadow @Final private BlockState state;
    @Shadow @Final private List<? extends Predicate<BlockState>> matchers;

    @Overwrite
    public boolean match(final BlockState otherState) {
        // The field is read once into a local, so the size check and the loop both use this one
        // list.
        final List<? extends Predicate<BlockState>> matchers = this.matchers;
        final int size = matchers.size();
        // No matchers: match any state of the same block.
        if (size == 0) {
            // Example: with an empty list, every state of this layer's block returns true and any
            // other block returns false.
            return otherState.is(this.state.getBlock());
        }
        // Otherwise: matches if any matcher accepts the state.
        for (final Predicate<BlockState> matcher : matchers) {
            if (matcher.test(otherState)) {
                return true;
            }
        }
        // A non-empty list with no accepting matcher rejects the state, even when it is of the
        // same block.
        return false;
    }
}
