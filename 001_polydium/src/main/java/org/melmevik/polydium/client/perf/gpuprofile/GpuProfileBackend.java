/*
 * Gathers the client details the profiler needs: createStamps supplies the OpenGL timestamp pool,
 * describe builds an ordered map of client, mod and GPU details, and unsupported and passLevelOnly
 * read that same map back by key to decide whether and how timings can be used. The keys written
 * by describe are therefore a contract with the two checks.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_4494;

import org.jetbrains.annotations.Nullable;

/**
 * Backend specific parts of the GPU profiler: timestamp creation and the environment description.
 */
final class GpuProfileBackend {
    private GpuProfileBackend() {
    }

    static GpuStamps createStamps(int size) {
        return new GlStamps(size);
    }

    static Map<String, String> describe() {
        // LinkedHashMap keeps insertion order, so the entries come out in the order they are
        // written here.
        Map<String, String> out = new LinkedHashMap<>();
        class_310 minecraft = class_310.method_1551();
        FabricLoader loader = FabricLoader.getInstance();
        out.put("minecraft", version(loader, "minecraft"));
        out.put("polydium", version(loader, "polydium"));
        out.put("backend", "OpenGL");
        out.put("gpu", class_4494.method_22090());
        out.put("vendor", class_4494.method_22088());
        out.put("driver", class_4494.method_22091());
        out.put("resolution", minecraft.method_22683().method_4489() + "x" + minecraft.method_22683().method_4506());
        out.put("vsync", String.valueOf(minecraft.field_1690.method_42433().method_41753()));
        out.put("fps limit", String.valueOf(minecraft.field_1690.method_42524().method_41753()));
        out.put("shader pack", irisPack());
        return out;
    }

    /** The skip reason when the backend cannot produce usable timings on this machine, or null if it can. */
    @Nullable
    static String unsupported(Map<String, String> environment) {
        // A missing gpu entry falls back to an empty string, which never starts with Apple, so the
        // check then passes.
        if ("OpenGL".equals(environment.get("backend"))
                && environment.getOrDefault("gpu", "").startsWith("Apple")) {
            return "Apple's OpenGL driver returns no GPU timestamps. Switch to Vulkan to profile on this Mac.";
        }
        return null;
    }

    /**
     * True when GPU timestamps can only be attributed at pass level, which is the case for MoltenVK on Apple GPUs.
     */
    static boolean passLevelOnly(Map<String, String> environment) {
        return environment.getOrDefault("driver", "").contains("MoltenVK")
                && environment.getOrDefault("gpu", "").startsWith("Apple");
    }

    private static String version(FabricLoader loader, String id) {
        // An id with no loaded mod reports a question mark instead of failing.
        return loader.getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /** Resolved reflectively: Iris is optional and must not become a hard dependency for one label. */
    private static String irisPack() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return "iris not installed";
        }
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            // Boolean.TRUE.equals treats a null or non-Boolean result as off rather than throwing.
            return java.lang.Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance)) ? "in use" : "off";
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return "unknown";
        }
    }
}
