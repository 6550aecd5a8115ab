/* Stand-in for Minecraft's renderpearl UniformType (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    COMBINED_IMAGE_SAMPLER
}
