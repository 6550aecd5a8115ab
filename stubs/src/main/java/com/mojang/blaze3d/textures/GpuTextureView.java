/* Stand-in for Minecraft's GpuTextureView (26.x names, plain). */
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    public void close() {
        closed = true;
    }

    public int getWidth(int mipLevel) {
        return 0;
    }

    public int getHeight(int mipLevel) {
        return 0;
    }

    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    /**
     * Null here; Minecraft's view returns its texture.
     */
    public GpuTexture texture() {
        return null;
    }

    public int baseMipLevel() {
        return 0;
    }

    public int mipLevels() {
        return 1;
    }
}
