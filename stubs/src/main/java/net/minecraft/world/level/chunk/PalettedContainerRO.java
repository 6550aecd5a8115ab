/* Stand-in for Minecraft's PalettedContainerRO (26.x names, plain). */
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {
}
