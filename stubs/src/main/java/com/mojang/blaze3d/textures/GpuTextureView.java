/* Stand-in for com.mojang.blaze3d.textures.GpuTextureView (plain). */
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
