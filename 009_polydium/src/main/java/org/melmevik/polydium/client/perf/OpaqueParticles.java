/*
 * Switches two particle layers to their opaque variants, TERRAIN and ITEMS, when a particle is
 * fully opaque and its sprite has no translucent pixels according to SpriteTransparency. Every
 * other layer is returned unchanged.
 */
package org.melmevik.polydium.client.perf;

import lombok.experimental.UtilityClass;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10799;
import net.minecraft.class_3940;

@UtilityClass
public class OpaqueParticles {
    public final class_3940.class_11941 TERRAIN = new class_3940.class_11941(false, class_1059.field_5275, class_10799.field_56870);
    public final class_3940.class_11941 ITEMS = new class_3940.class_11941(false, class_1059.field_64467, class_10799.field_56870);

    public class_3940.class_11941 layer(class_3940.class_11941 layer, class_1058 sprite, float alpha) {
        // Any alpha below 1 keeps the original layer, whatever the sprite contains.
        if (alpha < 1) return layer;
        if (layer == class_3940.class_11941.field_62639) return SpriteTransparency.hasTranslucent(sprite) ? layer : TERRAIN;
        if (layer == class_3940.class_11941.field_64447) return SpriteTransparency.hasTranslucent(sprite) ? layer : ITEMS;
        return layer;
    }
}
