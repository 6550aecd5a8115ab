/* Stand-in for Minecraft's AbstractTexture (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    private final GpuTextureView view = new GpuTextureView();

    public GpuTextureView getTextureView() {
        return view;
    }
}
