/*
 * Trims the optional Vulkan feature sets after VulkanFeatureSets builds them, unless a system
 * property asks to keep them.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanFeatureSets;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Drops the buffer-marker and diagnostic-checkpoint feature sets from the optional features.
// They stay available via -Dpolydium.vulkan.checkpoints=true.
@Mixin(VulkanFeatureSets.class)
public abstract class MixinVulkanCheckpointsOff {
    @Inject(method = "optionalFeatureSets", at = @At("RETURN"))
    private static void polydium$dropCheckpoints(CallbackInfoReturnable<Set<FeatureSet>> cir) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. An unset
        // property therefore means both sets are dropped.
        if (Boolean.getBoolean("polydium.vulkan.checkpoints")) return;
        // Edits the returned set in place, so that set must be mutable. Removing a set that is
        // already absent does nothing.
        cir.getReturnValue().remove(VulkanFeatureSets.AMD_BUFFER_MARKER_FEATURESET);
        cir.getReturnValue().remove(VulkanFeatureSets.NV_DIAGNOSTIC_CHECKPOINT_FEATURESET);
    }
}
