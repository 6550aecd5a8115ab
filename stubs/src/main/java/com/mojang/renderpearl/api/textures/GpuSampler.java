/* Stand-in for Minecraft's renderpearl GpuSampler (26.x names, plain); the sampler of the earlier render API generation is its base. */
package com.mojang.renderpearl.api.textures;

public class GpuSampler extends com.mojang.blaze3d.textures.GpuSampler {
}
