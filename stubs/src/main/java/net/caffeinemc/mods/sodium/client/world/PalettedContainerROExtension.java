/* Stand-in for Sodium's PalettedContainerROExtension (plain): a container that is one itself unpacks. */
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.world.level.chunk.PalettedContainerRO;

public interface PalettedContainerROExtension<T> {
    @SuppressWarnings("unchecked")
    static <T> PalettedContainerROExtension<T> of(PalettedContainerRO<T> container) {
        return (PalettedContainerROExtension<T>) container;
    }

    void sodium$unpack(T[] values);
}
