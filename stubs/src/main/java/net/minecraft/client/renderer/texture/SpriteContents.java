/* Stand-in for Minecraft's SpriteContents (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class SpriteContents {
    private final int width;
    private final int height;

    public SpriteContents(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public static class AnimationState {
    }
}
