/*
 * Wraps the unpackBlockData call in Sodium LevelSlice.copySectionData. When SectionStates has an
 * unpacked array for the section, the slot is pointed at that shared array and no unpacking
 * happens. Otherwise the slot is set back to the slice's own array, and the original unpack writes
 * into it. The slice's own arrays are taken from blockArrays once, on the first call.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.world.level.block.state.BlockState;

import org.melmevik.polydium.client.perf.SectionStates;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class MixinSharedStateUnpack {

    /**
     * The array itself is final, but its per-section entries are reassigned here to point at
     * either shared or own arrays.
     */
    @Shadow @Final private BlockState[][] blockArrays;

    /**
     * Shallow copy of the per-section array references as first seen, so the slice's own arrays
     * can be found again after a slot was pointed at a shared one.
     */
    @Unique private BlockState[][] polydium$ownArrays;

    @WrapOperation(method = "copySectionData", at = @At(value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;unpackBlockData"), require = 0)
    private void polydium$shareUnpacked(LevelSlice slice, BlockState[] array, ChunkRenderContext context,
            ClonedChunkSection section, Operation<Void> original,
            @Local(argsOnly = true) int relativeSectionIndex) {
        // Keep the slice's own arrays so a shared array is never unpacked into.
        if (polydium$ownArrays == null) polydium$ownArrays = blockArrays.clone();

        // A null result means no shared array is available, and the section is unpacked normally.
        BlockState[] shared = SectionStates.shared(section, context);
        if (shared != null) {
            blockArrays[relativeSectionIndex] = shared;
            return;
        }
        BlockState[] own = polydium$ownArrays[relativeSectionIndex];
        // Restores the slice's own array, since an earlier copy may have left a shared array in
        // this slot.
        blockArrays[relativeSectionIndex] = own;
        // Unpacks into own rather than the passed array, so data is never written into an array
        // that may be shared.
        original.call(slice, own, context, section);
    }
}
