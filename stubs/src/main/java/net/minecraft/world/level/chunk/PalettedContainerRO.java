/* Stand-in for Minecraft's PalettedContainerRO (26.x names, plain). */
package net.minecraft.world.level.chunk;

public interface PalettedContainerRO<T> {

    default T get(int x, int y, int z) {
        return null;
    }

    default boolean maybeHas(java.util.function.Predicate<T> predicate) {
        return false;
    }
}
