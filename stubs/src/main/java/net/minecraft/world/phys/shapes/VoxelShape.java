/* Stand-in for Minecraft's VoxelShape (26.x names, plain). */
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
