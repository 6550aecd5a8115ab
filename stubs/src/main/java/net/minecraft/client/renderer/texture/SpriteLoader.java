/* Stand-in for Minecraft's SpriteLoader (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.resources.Identifier;

public class SpriteLoader {
    public record Preparations(int mipLevel, Map<Identifier, TextureAtlasSprite> regions) {
    }
}
