/* Stand-in for Minecraft's GlTexture (intermediary class_10868, plain). */
package net.minecraft;

public class class_10868 {
    private final int glId;

    public class_10868(int glId) {
        this.glId = glId;
    }

    public int method_68427() {
        return glId;
    }
}
