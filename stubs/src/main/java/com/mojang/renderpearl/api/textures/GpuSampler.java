/* Stand-in for Minecraft's renderpearl GpuSampler (plain). */
package com.mojang.renderpearl.api.textures;

public class GpuSampler {
}
