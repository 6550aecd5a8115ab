/* Stand-in for Minecraft's TextureManager (26.x names, plain). */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureManager {
    public AbstractTexture getTexture(Identifier id) {
        return new AbstractTexture();
    }
}
