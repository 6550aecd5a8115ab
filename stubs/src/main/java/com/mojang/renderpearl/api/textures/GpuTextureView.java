/* Stand-in for Minecraft's renderpearl GpuTextureView (plain). */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
    public void close() {
    }
}
