/* Stand-in for Minecraft's renderpearl Vulkan backend FeatureSet (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan.init;

import java.util.Set;
import java.util.function.Predicate;

public record FeatureSet(String name, Set<String> extensions, Set<VulkanFeature> features, Predicate<Object> condition) {
    public FeatureSet(String name, Set<String> extensions, Set<VulkanFeature> features) {
        this(name, extensions, features, any -> true);
    }
}
