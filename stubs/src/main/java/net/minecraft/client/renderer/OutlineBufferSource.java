/* Stand-in for Minecraft's OutlineBufferSource (26.x names, plain). */
package net.minecraft.client.renderer;

public class OutlineBufferSource {
}
