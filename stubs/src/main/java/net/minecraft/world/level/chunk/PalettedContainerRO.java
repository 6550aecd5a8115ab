/* Stand-in for Minecraft's PalettedContainerRO (26.x names, plain). */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    boolean maybeHas(Predicate<T> predicate);
}
