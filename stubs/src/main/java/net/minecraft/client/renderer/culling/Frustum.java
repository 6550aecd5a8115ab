/* Stand-in for Minecraft's Frustum (26.x names, plain). */
package net.minecraft.client.renderer.culling;

public class Frustum {
}
