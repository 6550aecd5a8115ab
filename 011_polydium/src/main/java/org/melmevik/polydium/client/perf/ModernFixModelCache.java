package org.melmevik.polydium.client.perf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.class_2680;

// Resets ModernFix's block state model cache when ModernFix and its model map are present.
public final class ModernFixModelCache {
    // looked up reflectively; null when ModernFix or its model map is absent
    private static final MethodHandle RESET = find();

    private ModernFixModelCache() {
    }

    public static void reset() {
        if (RESET == null) {
            return;
        }
        try {
            RESET.invokeExact();
        } catch (Throwable ignored) {
            // failures are ignored
        }
    }

    private static MethodHandle find() {
        try {
            if (!Class.forName("org.embeddedt.modernfix.duck.IModelHoldingBlockState")
                    .isAssignableFrom(class_2680.class)) {
                return null;
            }
            Class<?> map = Class.forName("org.embeddedt.modernfix.dynresources.BlockStateModelMap");
            return MethodHandles.publicLookup().findStatic(map, "resetCache",
                    MethodType.methodType(void.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
