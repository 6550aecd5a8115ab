/* Stand-in for Sodium's SpriteUtil (plain). */
package net.caffeinemc.mods.sodium.api.texture;

import net.minecraft.class_1058;

public interface SpriteUtil {
    SpriteUtil INSTANCE = new SpriteUtil() {
    };

    default boolean hasAnimation(class_1058 sprite) {
        return false;
    }
}
