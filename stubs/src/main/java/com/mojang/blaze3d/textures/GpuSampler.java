/* Stand-in for Minecraft's GpuSampler (26.x names, plain); the 1.21.x line's class_12137 is its base. */
package com.mojang.blaze3d.textures;

public class GpuSampler extends net.minecraft.class_12137 {
}
