/*
 * Wraps the block-data unpack inside copySectionData so that each section slot first gives back
 * whatever share it held, then asks SectionStates for an already decoded array for this section. A
 * granted array is put into the slot and the decode is skipped. Otherwise the slot gets its owned
 * array back and the normal decode runs into it. The owned references, the held shares and the
 * slot contents are kept in step by index, and the reset hook gives back every share still held.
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
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets sections of a slice borrow an already unpacked {@code BlockState[]} from
 * {@link SectionStates} instead of decoding their block data again.
 * <p>
 * The slice's own arrays are cloned lazily on first use, so a slot can always be restored to its
 * owned array when no shared one is available. Borrowed arrays are released when the slot is
 * refilled and when the slice is reset.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class MixinSharedStateUnpack {

    /**
     * Per-section state arrays, indexed by section index; a slot holds either the slice's owned
     * array or a borrowed shared one.
     */
    @Shadow
    @Final
    private BlockState[][] blockArrays;

    /**
     * Copy of the slot references taken before any slot is overwritten, so the owned array of each
     * slot can always be found again.
     */
    @Unique
    private BlockState[][] polydium$ownArrays;

    /**
     * Share currently held by each slot, same indexing as blockArrays; null means the slot owns
     * its data.
     */
    @Unique
    private SectionStates.Shared[] polydium$held;

    @WrapOperation(
            method = "copySectionData",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;unpackBlockData"
            ),
            require = 0
    )
    private void polydium$shareUnpacked(
            LevelSlice instance,
            BlockState[] blockArray,
            ChunkRenderContext context,
            ClonedChunkSection clonedChunkSection,
            Operation<Void> original,
            @Local(argsOnly = true) int sectionIndex
    ) {
        if (polydium$ownArrays == null) {
            polydium$ownArrays = blockArrays.clone(); // remember the owned arrays on first use
            // The held table is sized to match blockArrays, so any sectionIndex valid there is
            // valid here.
            polydium$held = new SectionStates.Shared[blockArrays.length];
        }
        // The slot's previous share is returned before a new one is requested, and the entry is
        // nulled first so the table never points at a released share.
        final SectionStates.Shared held = polydium$held[sectionIndex];
        if (held != null) {
            polydium$held[sectionIndex] = null;
            held.release();
        }
        // The held table and slot are passed in so a granted share can be recorded there, where
        // the release above and the reset hook will find it.
        final BlockState[] shared = SectionStates.shared(clonedChunkSection, context, polydium$held, sectionIndex);
        if (shared != null) {
            blockArrays[sectionIndex] = shared; // borrowed, not owned: this slot's own array is never touched
            return;
        }
        final BlockState[] own = polydium$ownArrays[sectionIndex];
        blockArrays[sectionIndex] = own; // the slot may still hold a borrowed array - restore the owned one
        // The decode is always given the owned array, never the incoming one, so it can never
        // write into a borrowed array that other slices still read.
        original.call(instance, own, context, clonedChunkSection);
    }

    @Inject(method = "reset", at = @At("HEAD"), require = 0)
    private void polydium$releaseShared(final CallbackInfo ci) {
        // A null table means copySectionData never ran on this slice, so there is nothing to give
        // back.
        if (polydium$held != null) SectionStates.release(polydium$held);
    }
}
