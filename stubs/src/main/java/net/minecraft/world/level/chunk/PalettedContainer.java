/* Stand-in for Minecraft's PalettedContainer (26.x names, plain). */
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
}
