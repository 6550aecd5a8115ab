/* Stand-in for Minecraft's renderpearl GpuTexture (plain). */
package com.mojang.renderpearl.api.textures;

public interface GpuTexture {
    default int getWidth(int mip) {
        return 0;
    }

    default int getHeight(int mip) {
        return 0;
    }

    default void close() {
    }
}
