/* Stand-in for Sodium's PalettedContainerROExtension (plain). */
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.world.level.chunk.PalettedContainerRO;

public interface PalettedContainerROExtension<T> {
    void sodium$unpack(T[] values);

    @SuppressWarnings("unchecked")
    static <T> PalettedContainerROExtension<T> of(PalettedContainerRO<T> container) {
        return (PalettedContainerROExtension<T>) container;
    }
}
