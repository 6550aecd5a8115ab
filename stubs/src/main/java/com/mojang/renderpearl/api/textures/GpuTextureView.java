/* Stand-in for Minecraft's renderpearl GpuTextureView (26.x names, plain). */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
