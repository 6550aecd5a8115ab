/* Stand-in for Minecraft's GameRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class GameRenderer {
    public GpuTextureView lightmap() {
        return null;
    }

    public com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget() {
        return new com.mojang.blaze3d.pipeline.RenderTarget();
    }
}
