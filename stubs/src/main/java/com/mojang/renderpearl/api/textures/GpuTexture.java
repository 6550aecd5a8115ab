/* Stand-in for Minecraft's GpuTexture (Mojang names; plain); the earlier render API generation's texture is its base. */
package com.mojang.renderpearl.api.textures;

public class GpuTexture extends com.mojang.blaze3d.textures.GpuTexture {

    public com.mojang.renderpearl.api.GpuFormat getFormat() {
        return null;
    }
}
