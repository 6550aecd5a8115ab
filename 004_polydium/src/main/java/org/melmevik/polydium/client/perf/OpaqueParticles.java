/*
 * Called once per particle with its layer, sprite and alpha: only fully opaque particles on the
 * field_62639 layer are candidates, and the sprite check from SpriteTransparency picks between
 * that layer and the shared TERRAIN layer.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_10799;
import net.minecraft.class_3940;

/**
 * Moves fully opaque single-quad particles off their layer and onto
 * {@link #TERRAIN} when their sprite has no translucent texels, as reported by
 * {@link SpriteTransparency#hasTranslucent}.
 */
public final class OpaqueParticles {
    /** The layer opaque particles are rerouted to: block atlas with a terrain pipeline. */
    public static final class_3940.class_11941 TERRAIN =
            new class_3940.class_11941(false, class_1059.field_5275, class_10799.field_56870);

    /**
     * Returns {@link #TERRAIN} for a fully opaque particle on the
     * {@code field_62639} layer whose sprite has no translucent texels;
     * otherwise the layer it was given.
     */
    public static class_3940.class_11941 layer(class_3940.class_11941 layer, class_1058 sprite, float alpha) {
        // Any alpha below 1.0, e.g. 0.99, keeps the given layer without consulting the sprite.
        if (alpha < 1.0F)
            return layer;
        if (layer == class_3940.class_11941.field_62639)
            return SpriteTransparency.hasTranslucent(sprite) ? layer : TERRAIN;
        return layer;
    }

    private OpaqueParticles() {
    }
}
