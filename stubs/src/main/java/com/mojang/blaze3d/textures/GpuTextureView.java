/* Stand-in for Minecraft's GpuTextureView (26.x names, plain). */
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    public void close() {
    }
}
