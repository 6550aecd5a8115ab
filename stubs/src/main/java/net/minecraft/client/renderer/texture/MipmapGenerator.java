/* Stand-in for Minecraft's MipmapGenerator (26.x names, plain). */
package net.minecraft.client.renderer.texture;

public class MipmapGenerator {
}
