/* Stand-in for Sodium's PalettedContainerROExtension (plain). */
package net.caffeinemc.mods.sodium.client.world;

public interface PalettedContainerROExtension<T> {
    static <T> PalettedContainerROExtension<T> of(net.minecraft.world.level.chunk.PalettedContainerRO<T> container) {
        return (PalettedContainerROExtension<T>) container;
    }

    void sodium$unpack(T[] values);
}
