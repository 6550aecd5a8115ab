/*
 * Relaxes the renderer's Vulkan requirements so devices without dynamic rendering, push
 * descriptors or synchronization2 are still accepted. After the static initializer runs, the
 * required set is rebuilt without those extensions and features. The sets returned by
 * optionalFeatureSets then gain one entry per extension, so each is still enabled where present,
 * unless VulkanLegacyRendering.FORCE is set.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanFeatureSets;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;
import com.mojang.renderpearl.backend.vulkan.init.VulkanFeature;
import com.mojang.renderpearl.backend.vulkan.init.VulkanPNextStruct;

import java.util.HashSet;
import java.util.Set;

import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the dynamic-rendering / push-descriptor / synchronization2 extensions
 * optional: they are dropped from the required feature set and, unless legacy
 * rendering is forced, offered as optional feature sets instead.
 */
@Mixin(VulkanFeatureSets.class)
public abstract class MixinVulkanLegacyFeatures {
    @Shadow @Final @Mutable public static FeatureSet REQUIRED_FEATURESET;
    @Shadow @Final public static VulkanPNextStruct DYNAMIC_RENDERING_FEATURES_STRUCT;
    @Shadow @Final public static VulkanPNextStruct SYNC2_FEATURES_STRUCT;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void polydium$relaxRequired(final CallbackInfo ci) {
        final FeatureSet required = REQUIRED_FEATURESET;
        // Edits go into new copies, and a new FeatureSet with the original name and condition
        // replaces the old one.
        final Set<String> extensions = new HashSet<>(required.extensions());
        extensions.remove("VK_KHR_dynamic_rendering");
        extensions.remove("VK_KHR_push_descriptor");
        extensions.remove("VK_KHR_synchronization2");
        final Set<VulkanFeature> features = new HashSet<>(required.features());
        // Features are matched by name only, so every entry named dynamicRendering or
        // synchronization2 is dropped whatever struct it belongs to.
        features.removeIf(f -> f.name().equals("dynamicRendering") || f.name().equals("synchronization2"));
        REQUIRED_FEATURESET = new FeatureSet(required.name(), extensions, features, required.condition());
    }

    @Inject(method = "optionalFeatureSets", at = @At("RETURN"))
    private static void polydium$enableWhenPresent(final CallbackInfoReturnable<Set<FeatureSet>> cir) {
        // With FORCE set nothing is added, so the three extensions are never offered as optional
        // sets.
        if (VulkanLegacyRendering.FORCE) return;
        cir.getReturnValue().add(new FeatureSet(
            "KHR Dynamic Rendering", Set.of("VK_KHR_dynamic_rendering"), Set.of(new VulkanFeature(DYNAMIC_RENDERING_FEATURES_STRUCT, "dynamicRendering"))
        ));
        // Push descriptors carry an empty feature set, so only the extension name is checked.
        cir.getReturnValue().add(new FeatureSet(
            "KHR Push Descriptor", Set.of("VK_KHR_push_descriptor"), Set.of()
        ));
        cir.getReturnValue().add(new FeatureSet(
            "KHR Synchronization2", Set.of("VK_KHR_synchronization2"), Set.of(new VulkanFeature(SYNC2_FEATURES_STRUCT, "synchronization2"))
        ));
    }
}
