/* Stand-in for Minecraft's TextureManager (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
