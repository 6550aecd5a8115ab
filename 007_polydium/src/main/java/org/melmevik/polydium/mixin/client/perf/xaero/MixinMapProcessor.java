/*
 * Throttles the map processor's render-time region loop through a gate kept per processor. When
 * the toggle is on, a region that the original would process must also pass gate.scan. Textures
 * that are not uploaded are reported with markPending, and endPass runs just before
 * uploadTextures, so each onRenderProcess call reports to the gate in that order.
 */
package org.melmevik.polydium.mixin.client.perf.xaero;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.XaeroRegionScanGate;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.region.LeveledRegion;

@Pseudo
@Mixin(targets = "xaero.map.MapProcessor", remap = false)
public class MixinMapProcessor {

    /**
     * One gate per MapProcessor instance, so its state carries over between render passes of that
     * processor.
     */
    @Unique
    private final XaeroRegionScanGate polydium$gate = new XaeroRegionScanGate();

    /**
     * With the throttle enabled, a region is processed only if the scan gate also lets it through.
     */
    @WrapOperation(
            method = "onRenderProcess",
            at = @At(value = "INVOKE", target = "Lxaero/map/region/LeveledRegion;shouldBeProcessed()Z"),
            remap = false
    )
    private boolean polydium$skipIdleRegion(LeveledRegion<?> region, Operation<Boolean> original) {
        // Short-circuiting means scan is called only for regions the original accepts and only
        // while the toggle is on. With the toggle off, the result equals the original.
        return original.call(region) && (!PolydiumToggles.xaeroWorldMapRegionThrottle || polydium$gate.scan(region));
    }

    /**
     * Tells the gate when a region texture is not uploaded yet.
     */
    @ModifyExpressionValue(
            method = "onRenderProcess",
            at = @At(value = "INVOKE", target = "Lxaero/map/region/texture/RegionTexture;isUploaded()Z"),
            remap = false
    )
    private boolean polydium$trackPending(boolean uploaded) {
        // The value is passed through unchanged, so the original branch still runs; the gate only
        // records that something is pending.
        if (!uploaded) polydium$gate.markPending();
        return uploaded;
    }

    @Inject(
            method = "onRenderProcess",
            at = @At(value = "INVOKE", target = "Lxaero/map/graphics/TextureUploader;uploadTextures()V"),
            remap = false
    )
    private void polydium$endPass(CallbackInfo ci) {
        // Runs before the uploadTextures call, closing the pass after the region loop has
        // reported.
        polydium$gate.endPass();
    }

}
