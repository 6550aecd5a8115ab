/*
 * Reads private fields through VarHandles resolved once at class load: the baked cube Sodium keeps
 * on each ModelPart.Cube, plus the value array and entry count inside a fastutil
 * Object2ObjectArrayMap. Each handle comes from find, which yields null instead of throwing.
 * Callers must check CUBOIDS or CHILD_ARRAYS before calling cuboid, values or size, because those
 * calls use the handle without a null check.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import net.caffeinemc.mods.sodium.client.render.immediate.model.ModelCuboid;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Private-field access to Sodium's baked cube on a {@code ModelPart.Cube} and to the backing
 * arrays of an {@code Object2ObjectArrayMap}, through {@code VarHandle}s. A handle that cannot be
 * found is {@code null}, reported by {@link #CUBOIDS} and {@link #CHILD_ARRAYS}.
 */
public final class SodiumModelParts {
    private static final VarHandle CUBOID = find(ModelPart.Cube.class, "sodium$cuboid", ModelCuboid.class);
    private static final VarHandle VALUES = find(Object2ObjectArrayMap.class, "value", Object[].class);
    private static final VarHandle SIZE = find(Object2ObjectArrayMap.class, "size", int.class);

    public static final boolean CUBOIDS = CUBOID != null;
    /**
     * Both map handles are required together, since values returns the whole backing array and
     * only size tells how many leading slots hold live entries.
     */
    public static final boolean CHILD_ARRAYS = VALUES != null && SIZE != null;

    private SodiumModelParts() {}

    /**
     * Sodium's baked cube ({@code ModelCuboid}) stored on the given cube.
     */
    public static ModelCuboid cuboid(ModelPart.Cube cube) {
        return (ModelCuboid) CUBOID.get(cube);
    }

    /** Backing value array of the map (valid until the map next mutates). */
    public static Object[] values(Object2ObjectArrayMap<?, ?> map) {
        return (Object[]) VALUES.get(map);
    }

    /** Live entry count of the map. */
    public static int size(Object2ObjectArrayMap<?, ?> map) {
        return (int) SIZE.get(map);
    }

    /**
     * Any lookup failure, such as a missing field, a wrong field type or a refused private lookup,
     * is caught and turned into null.
     */
    private static VarHandle find(Class<?> owner, String field, Class<?> type) {
        try {
            return MethodHandles.privateLookupIn(owner, MethodHandles.lookup())
                    .findVarHandle(owner, field, type);
        } catch (final Throwable ignored) {
            return null;
        }
    }
}
