/*
 * Supplies the profiler's GL-based stamp object and a string map describing the running game, mod,
 * graphics device, window and settings. describe() fills that map in insertion order, and
 * unsupported() and passLevelOnly() then read its "backend", "gpu" and "driver" entries. Those two
 * helpers therefore depend on the keys describe() writes. A map without those keys falls back to
 * empty strings, so it reports the environment as supported and not limited to per-pass timings.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Backend-specific parts of the GPU profiler: stamp creation and a description of the
 * running environment.
 */
final class GpuProfileBackend {
    /**
     * Private constructor, since the class holds only static helpers and is never instantiated.
     */
    private GpuProfileBackend() {
    }

    /**
     * Always returns a GlStamps, whatever backend describe() reports; maxSpans is passed through
     * unchanged.
     */
    static GpuStamps createStamps(int maxSpans) {
        return new GlStamps(maxSpans);
    }

    /**
     * The run metadata: game and mod versions, graphics backend, device, driver, window
     * size, frame pacing options and shader pack state.
     */
    static Map<String, String> describe() {
        // A LinkedHashMap keeps entries in the order they are put, so the description always lists
        // them in this order.
        Map<String, String> out = new LinkedHashMap<>();
        class_310 mc = class_310.method_1551();
        FabricLoader loader = FabricLoader.getInstance();
        out.put("minecraft", version(loader, "minecraft"));
        out.put("polydium", version(loader, "polydium"));
        GpuDevice device = RenderSystem.getDevice();
        out.put("backend", device.getBackendName());
        out.put("gpu", device.getRenderer());
        out.put("vendor", device.getVendor());
        out.put("driver", device.getVersion());
        // Two values from the same method_22683() result are joined with an "x", for example 1920
        // and 1080 give "1920x1080".
        out.put("resolution", mc.method_22683().method_4489() + "x" + mc.method_22683().method_4506());
        // The cast selects String.valueOf(Object), so a null option value becomes the text "null"
        // instead of matching another overload.
        out.put("vsync", String.valueOf((Object) mc.field_1690.method_42433().method_41753()));
        out.put("fps limit", String.valueOf((Object) mc.field_1690.method_42524().method_41753()));
        out.put("shader pack", irisPack());
        return out;
    }

    private static String version(FabricLoader loader, String id) {
        // A mod with no container becomes "?", so both version keys are always present with a
        // non-null value.
        return loader.getModContainer(id).map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    private static String irisPack() {
        // When the mod is absent, the reflective lookup below is skipped entirely.
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return "iris not installed";
        }
        try { // reflection: no compile-time dependency on iris
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // Only a Boolean.TRUE result counts as in use; null or any other value reports "off".
            return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance)) ? "in use" : "off";
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError is caught as well, so a missing class or method, or one with a changed
            // shape, yields "unknown" and describe() still completes.
            return "unknown";
        }
    }

    /** Why this environment cannot produce GPU numbers, or null when it can. */
    static @Nullable String unsupported(Map<String, String> environment) {
        // OpenGL on Apple GPUs gives no usable timestamps
        if ("OpenGL".equals(environment.get("backend"))
            && environment.getOrDefault("gpu", "").startsWith("Apple")) {
            // The message is returned only when both hold: the backend is exactly "OpenGL" and the
            // gpu string starts with "Apple".
            return "Apple's OpenGL driver returns no GPU timestamps. Switch to Vulkan to profile on this Mac.";
        }
        // Null means profiling can proceed, and that is also the result when either key is absent.
        return null;
    }

    /**
     * True when GPU timings can only be attributed per pass: MoltenVK on an Apple GPU.
     */
    static boolean passLevelOnly(Map<String, String> environment) {
        // Both conditions must hold. A missing entry defaults to "", which makes its check fail,
        // so the result is false.
        return environment.getOrDefault("driver", "").contains("MoltenVK")
            && environment.getOrDefault("gpu", "").startsWith("Apple");
    }
}
