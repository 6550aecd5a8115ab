/* Stand-in for Minecraft's renderpearl GpuTextureView (26.x names, plain); the view of the earlier render API generation is its base. */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView extends com.mojang.blaze3d.textures.GpuTextureView {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
