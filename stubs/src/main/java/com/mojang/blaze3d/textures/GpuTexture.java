/* Stand-in for Minecraft's GpuTexture (26.x names, plain). */
package com.mojang.blaze3d.textures;

public class GpuTexture {
    /**
     * Always 0 here; Minecraft's texture returns its mip size.
     */
    public int getWidth(int mip) {
        return 0;
    }

    public int getHeight(int mip) {
        return 0;
    }

    public void close() {
        closed = true;
    }

    public int getMipLevels() {
        return 1;
    }

    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private boolean closed;

    public boolean isClosed() {
        return closed;
    }
}
