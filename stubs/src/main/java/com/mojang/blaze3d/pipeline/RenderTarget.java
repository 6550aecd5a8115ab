/* Stand-in for Minecraft's RenderTarget (plain). */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public com.mojang.renderpearl.api.textures.GpuTextureView getColorTextureView() {
        return null;
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getDepthTextureView() {
        return null;
    }
}
