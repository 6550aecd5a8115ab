/* Stand-in for com.mojang.blaze3d.textures.GpuTexture (plain). */
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
