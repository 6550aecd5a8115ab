/* Stand-in for Minecraft's renderpearl GpuTextureView (26.x names, plain); the earlier render API generation's view is its base. */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView extends com.mojang.blaze3d.textures.GpuTextureView {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    public GpuTexture texture() {
        return null;
    }

    public int baseMipLevel() {
        return 0;
    }

    public int mipLevels() {
        return 1;
    }

    public int getWidth(int mipLevel) {
        return 0;
    }

    public int getHeight(int mipLevel) {
        return 0;
    }
}
