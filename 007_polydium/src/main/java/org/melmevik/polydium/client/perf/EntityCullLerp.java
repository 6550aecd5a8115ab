package org.melmevik.polydium.client.perf;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Interpolated position for the frustum cull test.
 */
public final class EntityCullLerp {
    /** Render partial tick, or NaN when not mid-frame-build. */
    public static float partialTick = Float.NaN;

    private EntityCullLerp() {}

    public static void begin(final float partialTicks) {
        partialTick = partialTicks;
    }

    public static void end() {
        partialTick = Float.NaN;
    }

    /** Returns {@code box} re-centered on the entity's interpolated position. */
    public static AABB lerp(final Entity entity, final AABB box) {
        final float partialTicks = partialTick;
        if (Float.isNaN(partialTicks)
            || (entity.xOld == entity.getX() && entity.yOld == entity.getY() && entity.zOld == entity.getZ())) {
            return box;
        }

        return ((CullBoxMemo) entity).polydium$moveCullBox(box,
            Mth.lerp(partialTicks, entity.xOld, entity.getX()) - entity.getX(),
            Mth.lerp(partialTicks, entity.yOld, entity.getY()) - entity.getY(),
            Mth.lerp(partialTicks, entity.zOld, entity.getZ()) - entity.getZ()
        );
    }
}
