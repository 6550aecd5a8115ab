/*
 * Gathers facts about the running client and GPU for a profiling capture and decides from them
 * whether GPU timestamps can be trusted. describe builds an ordered map of mod versions, device
 * details, window size, frame-pacing options and the Iris shader-pack state. unsupported and
 * passLevelOnly then read that same map by key, so their checks depend on the key names describe
 * writes. createStamps is the single place that picks a timestamp implementation.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/** Where we get GPU timestamps from. */
final class GpuProfileBackend {

    private GpuProfileBackend() {}

    /**
     * Always returns the pool-backed implementation; capacity is the total number of timestamp
     * queries it must hold.
     */
    static GpuStamps createStamps(int capacity) {
        return new PoolStamps(capacity);
    }

    /**
     * Environment facts worth snapshotting into the capture. A profile is only
     * comparable when you know what it was measured on.
     */
    static Map<String, String> describe() {
        // LinkedHashMap keeps insertion order, so entries come out in the order they are put
        // below.
        Map<String, String> out = new LinkedHashMap<>();
        Minecraft minecraft = Minecraft.getInstance();
        FabricLoader loader = FabricLoader.getInstance();

        out.put("minecraft", version(loader, "minecraft"));
        out.put("polydium", version(loader, "polydium"));

        DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
        out.put("backend", info.backendName());
        out.put("gpu", info.name());
        out.put("vendor", info.vendorName());
        out.put("driver", info.driverInfo());

        out.put("resolution", minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight());
        out.put("vsync", String.valueOf(minecraft.options.enableVsync().get()));
        out.put("fps limit", String.valueOf(minecraft.options.framerateLimit().get()));
        out.put("shader pack", irisPack());
        return out;
    }

    @Nullable
    static String unsupported(Map<String, String> environment) {
        // Matches only an exact "OpenGL" backend and a gpu name starting with "Apple"; a missing
        // gpu entry counts as empty and never matches. Null means profiling can proceed.
        if ("OpenGL".equals(environment.get("backend")) && environment.getOrDefault("gpu", "").startsWith("Apple")) {
            return "Apple's OpenGL driver returns no GPU timestamps. Switch to Vulkan to profile on this Mac.";
        }
        return null;
    }

    /**
     * On Apple GPUs running through MoltenVK only pass-level accuracy is
     * reported.
     */
    static boolean passLevelOnly(Map<String, String> environment) {
        // Both conditions must hold; a missing driver or gpu entry falls back to an empty string,
        // so the result is false.
        return environment.getOrDefault("driver", "").contains("MoltenVK")
                && environment.getOrDefault("gpu", "").startsWith("Apple");
    }

    private static String version(FabricLoader loader, String id) {
        // A mod id that is not loaded is reported as "?" rather than failing the capture.
        return loader.getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    private static String irisPack() {
        // Iris is reached only by reflection, so this class loads without it; the loaded check
        // skips the lookup when it is absent.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return "iris not installed";
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance))
                    ? "in use"
                    : "off";
        } catch (ReflectiveOperationException | LinkageError e) {
            // Any reflection failure or missing class is reported as "unknown" instead of breaking
            // describe.
            return "unknown";
        }
    }
}
