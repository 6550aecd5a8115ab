/* Stand-in for Minecraft's QuadCollection (26.x names, plain). */
package net.minecraft.client.resources.model.geometry;

public class QuadCollection {
}
