/* Stand-in for Minecraft's renderpearl GpuSampler (26.x names, plain). */
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
