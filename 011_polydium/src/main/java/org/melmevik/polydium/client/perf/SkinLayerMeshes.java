/*
 * Reads SkinLayers3D model part data through method handles that are resolved once, reflectively,
 * when the class loads. If the mod is absent or its internals differ, loading fails and POLYGONS
 * is left null, and polygons then always returns null. polygons also returns null, so callers fall
 * back, whenever a mesh transformer other than the empty provider is registered or the buffer
 * length is not a whole number of quads. cubes falls back to an empty list on any failure.
 */
package org.melmevik.polydium.client.perf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.LoggerFactory;

/** Reflective access to SkinLayers3D mesh data. */
public final class SkinLayerMeshes {
    /** Floats per quad in the polygon buffer. */
    public static final int QUAD_FLOATS = 23;
    private static final MethodHandle POLYGONS;
    private static final MethodHandle CUBES;
    private static final MethodHandle PROVIDER;
    private static final Object EMPTY_PROVIDER;

    static {
        MethodHandle polygons;
        MethodHandle cubes = null;
        MethodHandle provider = null;
        Object emptyProvider = null;
        try {
            var lookup = MethodHandles.lookup();
            var model = Class.forName("dev.tr7zw.skinlayers.render.CustomizableModelPart");
            // The field is looked up on the superclass because getDeclaredField only finds fields
            // declared directly on the given class.
            polygons = getter(lookup, model.getSuperclass(), "polygonData", float[].class);
            cubes = getter(lookup, model, "cubes", List.class);
            provider = lookup
                    .unreflect(Class.forName("dev.tr7zw.skinlayers.api.SkinLayersAPI")
                            .getMethod("getMeshTransformerProvider"))
                    .asType(MethodType.methodType(Object.class));
            emptyProvider = Class.forName("dev.tr7zw.skinlayers.api.MeshTransformerProvider")
                    .getField("EMPTY_PROVIDER").get(null);
        } catch (Throwable t) {
            // Only polygons is reset here; any of cubes, provider and emptyProvider resolved
            // before the failure keep their values, and polygons checks POLYGONS alone as its
            // on/off switch.
            polygons = null; // SkinLayers3D absent or its internals reshaped
            LoggerFactory.getLogger("polydium/perf").info("Skin layer batch writes disabled: {}", t.toString());
        }
        POLYGONS = polygons;
        CUBES = cubes;
        PROVIDER = provider;
        EMPTY_PROVIDER = emptyProvider;
    }

    private SkinLayerMeshes() {
    }

    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> owner, String name, Class<?> type)
            throws ReflectiveOperationException {
        var field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // asType fixes the handle to (Object)type, so the invokeExact calls below match it
        // exactly; they pass an Object and cast the result.
        return lookup.unreflectGetter(field).asType(MethodType.methodType(type, Object.class));
    }

    /**
     * The quad buffer, or {@code null} when SkinLayers3D is absent or reshaped, a mesh
     * transformer other than the empty one is registered, or the buffer is missing or malformed.
     */
    public static float[] polygons(Object part) {
        if (POLYGONS == null) {
            return null;
        }

        try {
            // The comparison is by reference, so any registered transformer other than the empty
            // provider disables batch writes.
            if (PROVIDER.invokeExact() != EMPTY_PROVIDER) {
                return null;
            }
            float[] data = (float[]) POLYGONS.invokeExact(part);
            // For example, 46 floats pass as two quads of 23, while 50 floats return null.
            return data == null || data.length % QUAD_FLOATS != 0 ? null : data;
        } catch (Throwable t) {
            return null;
        }
    }

    public static List<?> cubes(Object part) {
        try {
            // If setup failed and CUBES is null, this call throws NullPointerException, which the
            // catch turns into an empty immutable list.
            return (List<?>) CUBES.invokeExact(part);
        } catch (Throwable t) {
            return List.of();
        }
    }
}
