/* Stand-in for Minecraft's TextureTransform (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import org.joml.Matrix4f;

public class TextureTransform {
    public static final TextureTransform GLINT_TEXTURING = new TextureTransform();

    /**
     * Identity matrix here, not Minecraft's time-driven glint offset.
     */
    public Matrix4f getMatrix() {
        return new Matrix4f();
    }

    public Matrix4f createMatrix() {
        return new Matrix4f();
    }
}
