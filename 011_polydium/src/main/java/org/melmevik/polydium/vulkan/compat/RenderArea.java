/*
 * A pixel rectangle that can check whether it covers a whole texture.
 */
package org.melmevik.polydium.vulkan.compat;

import com.mojang.blaze3d.textures.GpuTextureView;

public record RenderArea(int x, int y, int width, int height) {
    public boolean fillsTexture(GpuTextureView textureView) {
        // True only when the rectangle starts at 0,0 and matches the level-0 size. For a 1920×1080
        // view, (0,0,1920,1080) is true and (1,0,1920,1080) is false.
        return this.x == 0 && this.y == 0 && this.width == textureView.getWidth(0) && this.height == textureView.getHeight(0);
    }
}
