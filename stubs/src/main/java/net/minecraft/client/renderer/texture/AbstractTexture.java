/* Stand-in for Minecraft's AbstractTexture (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.textures.GpuSampler;

public class AbstractTexture {
    private final GpuTextureView view = new GpuTextureView();

    public GpuTextureView getTextureView() {
        return view;
    }

    /**
     * Null here; Minecraft returns the texture's sampler.
     */
    public GpuSampler getSampler() {
        return null;
    }

    public void close() {
    }
}
