package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import net.caffeinemc.mods.sodium.client.render.immediate.model.ModelCuboid;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Private field handles into Sodium's model cuboids and fastutil's array map. A field that cannot
 * be found leaves its handle {@code null}; check {@link #CUBOIDS} and {@link #CHILD_ARRAYS}
 * before use.
 */
public final class SodiumModelParts {
    private static final VarHandle CUBOID = find(ModelPart.Cube.class, "sodium$cuboid", ModelCuboid.class);
    private static final VarHandle VALUES = find(Object2ObjectArrayMap.class, "value", Object[].class);
    private static final VarHandle SIZE = find(Object2ObjectArrayMap.class, "size", int.class);
    public static final boolean CUBOIDS = CUBOID != null;
    /** Whether the array map's raw {@code value} and {@code size} fields are accessible. */
    public static final boolean CHILD_ARRAYS = VALUES != null && SIZE != null;

    private SodiumModelParts() {
    }

    /** Read the cube's {@code sodium$cuboid} field; requires {@link #CUBOIDS}. */
    public static ModelCuboid cuboid(ModelPart.Cube cube) {
        return (ModelCuboid) CUBOID.get(cube);
    }

    public static Object[] values(Object2ObjectArrayMap<?, ?> map) {
        return (Object[]) VALUES.get((Object2ObjectArrayMap) map);
    }

    public static int size(Object2ObjectArrayMap<?, ?> map) {
        return (int) SIZE.get((Object2ObjectArrayMap) map);
    }

    private static VarHandle find(Class<?> owner, String field, Class<?> type) {
        try {
            return MethodHandles.privateLookupIn(
                            owner, MethodHandles.lookup()
                    )
                    .findVarHandle(owner, field, type);
        } catch (Throwable ignored) {
            return null; // reshaped or absent
        }
    }
}
