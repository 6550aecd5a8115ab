/* Stand-in for Minecraft's SamplerContext (26.x names, plain). */
package net.minecraft.world.level.levelgen.densityfunction;

public class SamplerContext {
}
