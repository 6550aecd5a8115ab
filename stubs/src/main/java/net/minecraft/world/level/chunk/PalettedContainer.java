/* Stand-in for Minecraft's PalettedContainer (26.x names, plain). */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final T value;

    public PalettedContainer(T value) {
        this.value = value;
    }

    @Override
    public T get(int x, int y, int z) {
        return value;
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        return predicate.test(value);
    }
}
