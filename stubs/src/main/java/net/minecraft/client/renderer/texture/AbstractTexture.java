/* Stand-in for Minecraft's AbstractTexture (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
