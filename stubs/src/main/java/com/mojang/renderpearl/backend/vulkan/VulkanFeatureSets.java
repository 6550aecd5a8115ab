/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanFeatureSets (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanFeatureSets {
    public static com.mojang.renderpearl.backend.vulkan.init.FeatureSet AMD_BUFFER_MARKER_FEATURESET =
            new com.mojang.renderpearl.backend.vulkan.init.FeatureSet("AMD buffer marker", java.util.Set.of("VK_AMD_buffer_marker"), java.util.Set.of());
    public static com.mojang.renderpearl.backend.vulkan.init.FeatureSet NV_DIAGNOSTIC_CHECKPOINT_FEATURESET =
            new com.mojang.renderpearl.backend.vulkan.init.FeatureSet("NV diagnostic checkpoints", java.util.Set.of("VK_NV_device_diagnostic_checkpoints"), java.util.Set.of());
}
