/* Stand-in for Minecraft's AbstractTexture (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class AbstractTexture {
    public GpuTextureView getTextureView() {
        return null;
    }

    public GpuSampler getSampler() {
        return null;
    }
}
