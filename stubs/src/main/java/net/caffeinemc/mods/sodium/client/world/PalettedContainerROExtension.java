/* Stand-in for Sodium's PalettedContainerROExtension (plain). */
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.class_7522;

public interface PalettedContainerROExtension<T> {
    @SuppressWarnings("unchecked")
    static <T> PalettedContainerROExtension<T> of(class_7522<T> container) {
        return (PalettedContainerROExtension<T>) container;
    }

    void sodium$unpack(T[] values);
}
