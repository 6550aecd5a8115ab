/* Stand-in for Minecraft's GpuTexture (26.x names, plain). */
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
