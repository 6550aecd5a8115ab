/* Stand-in for Minecraft's SpriteContents (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

public class SpriteContents {
    public class AnimationState {
    }

    /**
     * Fixed at 16 here, not the sprite's size.
     */
    public int width() {
        return 16;
    }

    public int height() {
        return 16;
    }

    public IntStream getUniqueFrames() {
        return IntStream.of(0);
    }
}
