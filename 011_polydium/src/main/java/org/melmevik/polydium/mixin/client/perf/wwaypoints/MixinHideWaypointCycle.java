/*
 * Memoizes normalize inside activeThreshold: when legacy and raw's contents match the previous
 * call, the stored result is returned without calling normalize. The three static fields hold one
 * shared key and result.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/wwaypoints/client/HideWaypointCycle", remap = false)
public class MixinHideWaypointCycle {

    @Unique private static int[] polydium$lastRaw;
    @Unique private static int polydium$lastLegacy;
    @Unique private static int[] polydium$lastCycle;

    @WrapOperation(method = "activeThreshold", at = @At(value = "INVOKE", target = "Lcom/wwaypoints/client/HideWaypointCycle;normalize([II)[I"), remap = false)
    private static int[] polydium$reuseCycle(int[] raw, int legacy, Operation<int[]> original) {
        // Arrays.equals compares contents and treats two nulls as equal; a null cached result
        // always forces a fresh call.
        if (polydium$lastCycle != null && legacy == polydium$lastLegacy && Arrays.equals(raw, polydium$lastRaw)) {
            return polydium$lastCycle;
        }
        // A copy keeps the stored key from changing if the caller later edits raw in place.
        polydium$lastRaw = raw == null ? null : raw.clone();
        polydium$lastLegacy = legacy;
        polydium$lastCycle = original.call(raw, legacy);
        return polydium$lastCycle;
    }

}
