/*
 * Reports a block entity as idle when it has nothing to animate. That means a spawner whose spin
 * is unchanged and that reports no nearby player, or a chest or ender chest whose lid is at rest.
 * Only exact classes match, and only while the toggle is on and the level returns true from
 * method_8608.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_1917;
import net.minecraft.class_1937;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2611;
import net.minecraft.class_2636;
import net.minecraft.class_2646;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.compat.Mods;
import org.melmevik.polydium.mixin.client.perf.BaseSpawnerSpinAccessor;
import org.melmevik.polydium.mixin.client.perf.ChestLidControllerAccessor;
import org.melmevik.polydium.mixin.client.perf.ChestLidHolderAccessor;
import org.melmevik.polydium.mixin.client.perf.EnderChestLidHolderAccessor;

public final class IdleBlockEntityTicks {
    /**
     * Read once at class load. While either mod is loaded, chest lids are never reported idle, but
     * spawners still can be.
     */
    private static final boolean CHESTS = !Mods.loaded("lithium") && !Mods.loaded("obe");

    private IdleBlockEntityTicks() {
    }

    public static boolean isIdle(class_2586 entity) {
        if (!PolydiumToggles.idleBlockEntityTicks) return false;
        class_1937 level = entity.method_10997();
        if (level == null || !level.method_8608()) return false;

        Class<?> type = entity.getClass();
        if (type == class_2636.class) {
            return isStillAndAlone(level, entity, ((class_2636) entity).method_11390());
        }
        if (!CHESTS) return false;
        // Both chest classes reach their lid controller through ChestLidHolderAccessor, while
        // ender chests use their own accessor.
        if (type == class_2595.class || type == class_2646.class) {
            return isResting((ChestLidControllerAccessor) ((ChestLidHolderAccessor) entity).polydium$chestLidController());
        }
        if (type == class_2611.class) {
            return isResting((ChestLidControllerAccessor) ((EnderChestLidHolderAccessor) entity).polydium$chestLidController());
        }
        return false;
    }

    private static boolean isResting(ChestLidControllerAccessor lid) {
        float openness = lid.polydium$openness();
        boolean moving = lid.polydium$shouldBeOpen() ? openness < 1 : openness > 0;
        // Raw bits are compared, so 0.0 and -0.0 differ. Example: a lid that should be open, with
        // openness 1 and oOpenness 0.9, is not moving but is not resting yet.
        return !moving && Float.floatToRawIntBits(lid.polydium$oOpenness()) == Float.floatToRawIntBits(openness);
    }

    private static boolean isStillAndAlone(class_1937 level, class_2586 entity, class_1917 spawner) {
        BaseSpawnerSpinAccessor spin = (BaseSpawnerSpinAccessor) spawner;
        return Double.doubleToRawLongBits(spin.polydium$oSpin()) == Double.doubleToRawLongBits(spin.polydium$spin())
                && !spin.polydium$isNearPlayer(level, entity.method_11016());
    }
}
