/*
 * Callers bracket culling with begin and end. While a partial tick is set, lerp shifts a box by
 * the offset between the interpolated and the current coordinates, through the entity's
 * CullBoxMemo.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_3532;

/**
 * Moves an entity's cull box to its interpolated position for the partial tick being rendered.
 */
public final class EntityCullLerp {
    /** NaN when no partial tick is active. */
    public static float partialTick = Float.NaN;

    private EntityCullLerp() {
    }

    public static void begin(float partialTick) {
        EntityCullLerp.partialTick = partialTick;
    }

    public static void end() {
        partialTick = Float.NaN;
    }

    public static class_238 lerp(class_1297 entity, class_238 box) {
        float partialTick = EntityCullLerp.partialTick;
        // When field_6038, field_5971 and field_5989 equal method_23317, method_23318 and
        // method_23321, every offset would be zero, so the box is returned unchanged.
        if (Float.isNaN(partialTick) || (entity.field_6038 == entity.method_23317() && entity.field_5971 == entity.method_23318() && entity.field_5989 == entity.method_23321()))
            return box;
        // Example: a partial tick of 0.25 with field_6038 at 10 and method_23317 at 12
        // interpolates to 10.5, an x offset of -1.5.
        return ((CullBoxMemo) entity).polydium$moveCullBox(box,
                class_3532.method_16436(partialTick, entity.field_6038, entity.method_23317()) - entity.method_23317(),
                class_3532.method_16436(partialTick, entity.field_5971, entity.method_23318()) - entity.method_23318(),
                class_3532.method_16436(partialTick, entity.field_5989, entity.method_23321()) - entity.method_23321());
    }
}
