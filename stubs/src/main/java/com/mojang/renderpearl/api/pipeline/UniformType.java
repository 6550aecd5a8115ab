/* Stand-in for Minecraft's renderpearl UniformType (plain). */
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    COMBINED_IMAGE_SAMPLER
}
