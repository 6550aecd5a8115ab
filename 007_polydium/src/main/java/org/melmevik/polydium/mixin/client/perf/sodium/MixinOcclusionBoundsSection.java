/*
 * Keeps a region's per-section bounds arrays in step with each RenderSection's built info, and
 * tells OcclusionCuller what changed. setInfo copies the bounds from the new info and delete
 * writes zeros. Both go through polydium$replaceBounds, which updates the arrays before notifying.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionInfo;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.melmevik.polydium.client.perf.OcclusionCuller;
import org.melmevik.polydium.client.perf.OcclusionDepth;
import org.melmevik.polydium.client.perf.RegionOcclusion;
import org.melmevik.polydium.client.perf.SectionBounds;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSection", remap = false)
public abstract class MixinOcclusionBoundsSection {
    @Shadow
    @Final
    private RenderRegion region;

    @Shadow
    public abstract int getSectionIndex();

    @Inject(method = "setInfo", at = @At("HEAD"))
    private void polydium$storeBounds(BuiltSectionInfo info, CallbackInfoReturnable<?> cir) {
        SectionBounds.Holder holder = (SectionBounds.Holder) info;
        // A null info clears the section the same way delete does; casting null does not throw.
        polydium$replaceBounds(info == null ? 0 : holder.polydium$getBounds(), info == null ? 0 : holder.polydium$getAnimatedBounds());
    }

    @Inject(method = "delete", at = @At("HEAD"))
    private void polydium$forgetBounds(CallbackInfo ci) {
        polydium$replaceBounds(0, 0);
    }

    /**
     * Stores the section's new bounds in its region. A change in the low half notifies the culler that the
     * section was rebuilt (hidden) or its bounds changed; a change in the high half of previously non-empty
     * bounds notifies it that the section's occluder changed.
     */
    @Unique
    private void polydium$replaceBounds(long built, int animated) {
        RegionOcclusion occlusion = (RegionOcclusion) region;
        long[] bounds = occlusion.polydium$getSectionBounds();
        int section = getSectionIndex();
        long previous = bounds[section];
        // Stored even when the main bounds are unchanged and the method returns early.
        occlusion.polydium$getAnimatedBounds()[section] = animated;
        if (previous == built) return;
        bounds[section] = built;
        // section >>> 6 picks the 64-bit word, and the long shift uses only the low six bits of
        // section, so section 70 reads bit 6 of word 1.
        boolean hidden = (occlusion.polydium$getHiddenSections()[section >>> 6] >>> section & 1) != 0;
        // Only the low half decides this notice. From 0x0000000500000003 to 0x0000000700000003
        // both low halves are 3, so nothing fires here. The next check does fire, because the high
        // half changed and the old low half is non-zero.
        if ((int) previous != (int) built) {
            occlusion.polydium$getChangedAt()[section] = OcclusionDepth.captureCount();
            if (hidden) OcclusionCuller.hiddenRebuilt(region, section);
            else OcclusionCuller.boundsChanged(region, section);
        }
        if ((int) previous != 0 && previous >>> 32 != built >>> 32) {
            // The culler receives the old low half, plus the region's hidden-after value for a
            // hidden section, or Long.MAX_VALUE otherwise.
            OcclusionCuller.occluderChanged(region, section, (int) previous, hidden ? occlusion.polydium$getHiddenAfter() : Long.MAX_VALUE);
        }
    }
}
