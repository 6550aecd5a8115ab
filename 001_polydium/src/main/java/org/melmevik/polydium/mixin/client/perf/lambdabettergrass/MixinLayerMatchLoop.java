/*
 * Overwrites match so that a block state is tested against the stored predicates with an indexed
 * loop. When no predicates exist, the test falls back to the block of the stored state.
 */
package org.melmevik.polydium.mixin.client.perf.lambdabettergrass;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Replaces match with an indexed loop over the matchers, returning on the first
 * match. With no matchers, the state's block is compared against this data's block.
 */
@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdabettergrass/metadata/layer/LBGLayerTypeData", remap = false)
public abstract class MixinLayerMatchLoop {
    @Shadow @Final private class_2680 state;
    @Shadow @Final private List<? extends Predicate<class_2680>> matchers;

    @Overwrite
    public boolean match(class_2680 state) {
        // The final field is copied to a local, so it is read only once per call.
        final var matchers = this.matchers;
        final var count = matchers.size();
        // With an empty list, the result comes from method_27852 given the stored state's block,
        // and no predicate is consulted.
        if (count == 0) return state.method_27852(this.state.method_26204());
        // Index access avoids creating an Iterator. The loop stops at the first predicate that
        // returns true, so later matchers are not evaluated.
        for (var i = 0; i < count; i++) if (matchers.get(i).test(state)) return true;
        // This line is reached only when the list is non-empty and every predicate rejected the
        // state.
        return false;
    }
}
