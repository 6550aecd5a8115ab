/* Stand-in for Minecraft's GameRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.Camera;

public class GameRenderer {
    /**
     * Always null here; Minecraft returns the lightmap texture.
     */
    public GpuTextureView lightmap() {
        return null;
    }

    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget();

    public com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
