/* Stand-in for Minecraft's TextureAtlasSprite (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import net.minecraft.class_1058;

public class TextureAtlasSprite extends class_1058 {

    public float getU0() {
        return 0;
    }

    public float getU1() {
        return 1;
    }

    public float getV0() {
        return 0;
    }

    public float getV1() {
        return 1;
    }
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
