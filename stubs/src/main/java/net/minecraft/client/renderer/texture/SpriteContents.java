/* Stand-in for Minecraft's SpriteContents (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class SpriteContents {
    public class AnimationState {
    }

    public int width() {
        return 16;
    }

    public int height() {
        return 16;
    }
}
