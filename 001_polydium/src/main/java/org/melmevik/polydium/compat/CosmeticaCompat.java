/*
 * Reports whether the preparedIcon field on the Cosmetica nametag renderer currently holds a
 * value. It reads the field through a getter handle built once at class load. When that mod is
 * absent or the field cannot be reached, the handle stays null and the check answers false.
 */
package org.melmevik.polydium.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;

public final class CosmeticaCompat {
    private static final MethodHandle PREPARED_ICON = preparedIcon();

    private CosmeticaCompat() { }

    public static boolean iconPending() {
        if (PREPARED_ICON == null) return false;
        try {
            return (Object) PREPARED_ICON.invoke() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static MethodHandle preparedIcon() {
        if (!Mods.loaded("cosmetica-core")) return null;
        try {
            // Loading with initialize set to false looks up the field without running the
            // renderer's static setup.
            Field field = Class.forName("cc.cosmetica.core.impl.NametagRenderer", false, CosmeticaCompat.class.getClassLoader())
                    .getDeclaredField("preparedIcon");
            field.setAccessible(true);
            return MethodHandles.lookup().unreflectGetter(field);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
