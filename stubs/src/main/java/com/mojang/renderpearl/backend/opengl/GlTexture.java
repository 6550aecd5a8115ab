/* Stand-in for Minecraft's renderpearl GlTexture (plain). */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture implements GpuTexture {
    private final int width;
    private final int height;

    public GlTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels, int id, Object device) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    @Override
    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    public void close() {
    }
}
