/* Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer (26.x names, plain). */
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
