/* Stand-in for Minecraft's GlTexture (26.x names, plain). */
package com.mojang.renderpearl.backend.opengl;

/**
 * The constructor keeps none of its arguments.
 */
public class GlTexture extends com.mojang.renderpearl.api.textures.GpuTexture {
    public GlTexture(int target, String label, com.mojang.renderpearl.api.GpuFormat format, int width, int height, int layers, int mips, int id, Object owner) {
    }

    @Override
    public void close() {
    }
}
