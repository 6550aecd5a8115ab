/*
 * Keeps BlockEntityLight's static cache in step with class_638. Each new instance clears it, and
 * each method_18113 call invalidates entries around the given x, y and z before the original body
 * runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_638;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public class MixinBlockEntityLightCacheLevel {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$newLevel(CallbackInfo ci) {
        // The cache is static, so entries recorded for any earlier class_638 are dropped once
        // construction finishes.
        BlockEntityLight.clear();
    }

    @Inject(method = "method_18113", at = @At("HEAD"))
    private void polydium$lightDataReceived(int x, int y, int z, CallbackInfo ci) {
        // Runs at HEAD, so the original body of method_18113 executes after the entries have
        // already been dropped.
        BlockEntityLight.invalidateAround(x, y, z);
    }
}
