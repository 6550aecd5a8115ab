/* Stand-in for Minecraft's CuboidItemModelWrapper (26.x names, plain). */
package net.minecraft.client.renderer.item;

public class CuboidItemModelWrapper {
}
