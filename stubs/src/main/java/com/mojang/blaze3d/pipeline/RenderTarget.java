/* Stand-in for Minecraft's RenderTarget (26.x names, plain). */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    /**
     * Both views exist from construction here; Minecraft's target creates them with its buffers,
     * so they can be null before that.
     */
    private final com.mojang.renderpearl.api.textures.GpuTextureView colorTextureView = new com.mojang.renderpearl.api.textures.GpuTextureView();
    private final com.mojang.renderpearl.api.textures.GpuTextureView depthTextureView = new com.mojang.renderpearl.api.textures.GpuTextureView();

    public com.mojang.renderpearl.api.textures.GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public com.mojang.renderpearl.api.textures.GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
