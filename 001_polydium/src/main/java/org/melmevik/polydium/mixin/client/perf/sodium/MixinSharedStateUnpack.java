package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.class_2680;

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
 * Lets the level slice use a shared, already unpacked block state array for a section
 * when SectionStates can provide one. Otherwise the slice's own array is put back in
 * place and the original unpack fills it. Held shares are released when the section
 * slot is reused and when the slice is reset.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class MixinSharedStateUnpack {
    @Shadow
    @Final
    private class_2680[][] blockArrays;

    @Unique private class_2680[][] polydium$ownArrays;
    @Unique private SectionStates.Shared[] polydium$held;

    @WrapOperation(
            method = "copySectionData",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/world/LevelSlice;unpackBlockData"),
            require = 0
    )
    private void polydium$shareUnpacked(LevelSlice slice, class_2680[] blockArray, ChunkRenderContext context, ClonedChunkSection section,
                                        Operation<Void> original, @Local(argsOnly = true) int sectionIndex) {
        // The slice's own arrays are captured once, before any slot is replaced by a shared array,
        // so they can always be restored.
        if (polydium$ownArrays == null) {
            polydium$ownArrays = blockArrays.clone();
            polydium$held = new SectionStates.Shared[blockArrays.length];
        }
        // Any share held by this slot is released before a new one is taken, so a reused slot
        // never keeps two references.
        SectionStates.Shared old = polydium$held[sectionIndex];
        if (old != null) {
            // The slot is cleared before release so a failure in release cannot leave a released
            // share still recorded.
            polydium$held[sectionIndex] = null;
            old.release();
        }
        // SectionStates may record a new share into held at sectionIndex; that entry is what later
        // gets released.
        class_2680[] shared = SectionStates.shared(section, context, polydium$held, sectionIndex);
        if (shared != null) {
            blockArrays[sectionIndex] = shared;
            return;
        }
        // The own array is restored because the slot may still point at a shared array from an
        // earlier section, which must not be written into.
        class_2680[] own = polydium$ownArrays[sectionIndex];
        blockArrays[sectionIndex] = own;
        // No share available: unpack into this slice's own array as usual.
        original.call(slice, own, context, section);
    }

    /**
     * Releasing at reset returns every share held by the slice, not just the ones replaced during
     * copying.
     */
    @Inject(method = "reset", at = @At("HEAD"), require = 0)
    private void polydium$releaseShared(CallbackInfo ci) {
        if (polydium$held != null) SectionStates.release(polydium$held);
    }
}
