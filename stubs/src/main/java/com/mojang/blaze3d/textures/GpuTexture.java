/* Stand-in for Minecraft's blaze3d GpuTexture (Mojang names; plain). */
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
