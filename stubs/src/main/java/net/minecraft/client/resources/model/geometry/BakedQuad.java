/* Stand-in for Minecraft's BakedQuad (26.x names, plain). */
package net.minecraft.client.resources.model.geometry;

public class BakedQuad {
}
