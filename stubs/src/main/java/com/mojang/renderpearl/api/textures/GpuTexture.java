/* Stand-in for Minecraft's GpuTexture (Mojang names; plain). */
package com.mojang.renderpearl.api.textures;

public interface GpuTexture {

    default int getMipLevels() {
        return 1;
    }

    default com.mojang.renderpearl.api.GpuFormat getFormat() {
        return null;
    }
    default int getWidth(int mip) {
        return 0;
    }

    default int getHeight(int mip) {
        return 0;
    }

    default void close() {
    }
}
