/* Stand-in for Minecraft's TextureAtlas (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
}
