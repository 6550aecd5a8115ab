/* Stand-in for Minecraft's GpuTexture (Mojang names; plain). */
package com.mojang.renderpearl.api.textures;

public class GpuTexture {

    public int getMipLevels() {
        return 1;
    }

    public com.mojang.renderpearl.api.GpuFormat getFormat() {
        return null;
    }
}
