/* Stand-in for Minecraft's PostPass (26.x names, plain). */
package net.minecraft.client.renderer;

public class PostPass {
}
