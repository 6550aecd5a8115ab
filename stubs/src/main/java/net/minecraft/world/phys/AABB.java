/* Stand-in for Minecraft's AABB (26.x names, plain). */
package net.minecraft.world.phys;

public class AABB {
}
