/*
 * Gives each BuiltSectionInfo the bounds SectionBounds has pending when the info is constructed.
 * It exposes them through SectionBounds.Holder for MixinOcclusionBoundsSection to read in setInfo.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionInfo;

import org.melmevik.polydium.client.perf.SectionBounds;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionInfo", remap = false)
public abstract class MixinOcclusionBoundsInfo implements SectionBounds.Holder {
    /**
     * Stays 0 on the EMPTY instance.
     */
    @Unique
    private long polydium$bounds;
    @Unique
    private int polydium$animatedBounds;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$takeBounds(CallbackInfo ci) {
        // The static EMPTY instance is built before EMPTY is assigned; it must not consume pending bounds.
        if (BuiltSectionInfo.EMPTY != null) {
            // Animated bounds are taken before the main bounds; each take hands this info the
            // currently pending value.
            polydium$animatedBounds = SectionBounds.takeAnimated();
            polydium$bounds = SectionBounds.take();
        }
    }

    @Override
    public long polydium$getBounds() {
        return polydium$bounds;
    }

    @Override
    public int polydium$getAnimatedBounds() {
        return polydium$animatedBounds;
    }
}
