package org.melmevik.polydium.client.perf;

import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_827;

/**
 * The default block-entity render distance check (the block's centre closer to the camera than the
 * renderer's view distance), computed without building a vector for the block centre.
 */
public final class BlockEntityDistance {
    private static final String SHOULD_RENDER = "method_33892";

    /** Per renderer class: whether it keeps the default {@code method_33892}. */
    private static final ClassValue<Boolean> INHERITS_DEFAULT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                if (current == class_827.class) return true;
                try {
                    current.getDeclaredMethod(SHOULD_RENDER, class_2586.class, class_243.class);
                    return false;
                } catch (NoSuchMethodException ignored) {
                    // not declared here; look further up
                }
            }
            return true;
        }
    };

    private BlockEntityDistance() {
    }

    public static boolean inheritsDefault(class_827<?, ?> renderer) {
        return INHERITS_DEFAULT.get(renderer.getClass());
    }

    public static boolean shouldRender(class_827<?, ?> renderer, class_2586 blockEntity, class_243 camera) {
        class_2338 pos = blockEntity.method_11016();
        double dx = pos.method_10263() + 0.5 - camera.field_1352;
        double dy = pos.method_10264() + 0.5 - camera.field_1351;
        double dz = pos.method_10260() + 0.5 - camera.field_1350;
        double distance = renderer.method_33893();
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }
}
