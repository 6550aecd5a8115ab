/* Stand-in for Minecraft's PostChain (26.x names, plain). */
package net.minecraft.client.renderer;

public class PostChain {
}
