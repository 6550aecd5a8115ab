/* Stand-in for Minecraft's ProjectionMatrixBuffer (26.x names, plain). */
package net.minecraft.client.renderer;

public class ProjectionMatrixBuffer {
}
