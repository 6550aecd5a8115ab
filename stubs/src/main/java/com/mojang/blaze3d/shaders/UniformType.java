/* Stand-in for Minecraft's UniformType (Mojang names; plain). */
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER
}
