/* Stand-in for Minecraft's GpuSampler (26.x names, plain). */
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
