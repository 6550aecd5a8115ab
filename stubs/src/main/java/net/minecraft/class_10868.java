/* Stand-in for Minecraft's GlTexture (intermediary class_10868, plain). */
package net.minecraft;

public class class_10868 extends com.mojang.blaze3d.textures.GpuTexture {
    private final int glId;

    public class_10868(int glId) {
        this.glId = glId;
    }

    public int method_68427() {
        return glId;
    }

    /**
     * Keeps only glId; Minecraft also stores size and format.
     */
    public class_10868(int usage, String label, com.mojang.blaze3d.textures.TextureFormat format, int width, int height, int depth, int mips, int glId) {
        this(glId);
    }
}
