/* Stand-in for Minecraft's renderpearl GpuTexture (plain). */
package com.mojang.renderpearl.api.textures;

public interface GpuTexture {
}
