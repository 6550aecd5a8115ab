package org.melmevik.polydium.client.perf;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.melmevik.polydium.mixin.PolydiumMixinPlugin;
import org.melmevik.polydium.mixin.client.perf.AABBAccessor;

/**
 * Folds the current partial tick into entity bounding boxes used for frustum culling, so that the culling box tracks the
 * interpolated entity position instead of its tick-rate end-point.
 */
public final class EntityCullLerp {
    /**
     * The partial tick of the entity pass in progress. {@code NaN} = no entity pass in progress.
     */
    public static float partialTick = Float.NaN;

    /**
     * Whether the {@code AABBAccessor} mixin is active. When it is, lerp() remembers its box so inflateMoved() can inflate
     * it in place. When it isn't, inflateMoved() returns null so the caller allocates as vanilla instead.
     */
    private static final boolean IN_PLACE = !PolydiumMixinPlugin.isDisabled(
        "org.melmevik.polydium.mixin.client.perf.AABBAccessor"
    );

    /**
     * The box last returned by lerp(), or {@code null}.
     */
    private static AABB moved;

    private EntityCullLerp() {
    }

    /** Enters the entity pass, with this frame's partial tick. */
    public static void begin(float partialTicks) {
        partialTick = partialTicks;
    }

    /** Leaves the entity pass and forgets the last moved box. */
    public static void end() {
        partialTick = Float.NaN;
        moved = null;
    }

    /**
     * {@code base} moved to the interpolated position, but only when an entity pass is in progress AND {@code entity}
     * actually moved since its last tick. Otherwise {@code base} is returned unchanged.
     */
    public static AABB lerp(Entity entity, AABB base) {
        float pt = partialTick;
        if (Float.isNaN(pt) || (entity.xOld == entity.getX() && entity.yOld == entity.getY() && entity.zOld == entity.getZ())) return base;

        AABB moved = base.move(
            Mth.lerp(pt, entity.xOld, entity.getX()) - entity.getX(),
            Mth.lerp(pt, entity.yOld, entity.getY()) - entity.getY(),
            Mth.lerp(pt, entity.zOld, entity.getZ()) - entity.getZ()
        );
        if (IN_PLACE) EntityCullLerp.moved = moved;
        return moved;
    }

    /**
     * If {@code result} is the very box lerp() last returned, inflates it in place by {@code radius} and returns it.
     * Any other box gives {@code null}, and the caller inflates as vanilla.
     */
    public static AABB inflateMoved(AABB result, double radius) {
        if (result != moved) return null;
        moved = null;

        AABBAccessor cursor = (AABBAccessor) result;
        cursor.polydium$setMinX(result.minX - radius);
        cursor.polydium$setMinY(result.minY - radius);
        cursor.polydium$setMinZ(result.minZ - radius);
        cursor.polydium$setMaxX(result.maxX + radius);
        cursor.polydium$setMaxY(result.maxY + radius);
        cursor.polydium$setMaxZ(result.maxZ + radius);
        return result;
    }
}
