/* Stand-in for Minecraft's FluidState (26.x names, plain). */
package net.minecraft.world.level.material;

public record FluidState(Fluid getType) {
}
