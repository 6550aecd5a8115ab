/*
 * Gathers facts about the running client and GPU for a profiling report, and makes
 * backend-specific decisions from those facts. describe() builds an ordered map of mod versions,
 * device info, window size, display options and shader pack state. unsupported() and
 * passLevelOnly() read only the "backend", "gpu" and "driver" keys of a map shaped like
 * describe()'s output. createStamps() picks the timestamp implementation used to record GPU work.
 */
package org.melmevik.polydium.client.perf.gpuprofile;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Backend-specific decisions for the GPU profiler.
 */
final class GpuProfileBackend {
    private GpuProfileBackend() {
    }

    /**
     * Every backend gets the same pool-based implementation, and the capacity is passed through
     * unchanged.
     */
    static GpuStamps createStamps(int capacity) {
        return new PoolStamps(capacity);
    }

    /**
     * Environment details baked into the report so a number can be judged without asking what hardware produced it.
     */
    static Map<String, String> describe() {
        // Insertion order is kept, so the report prints the environment in the order of the puts
        // below.
        Map<String, String> out = new LinkedHashMap<>();

        Minecraft minecraft = Minecraft.getInstance();
        FabricLoader loader = FabricLoader.getInstance();
        out.put("minecraft", version(loader, "minecraft"));
        out.put("polydium", version(loader, "polydium"));

        DeviceInfo device = RenderSystem.getDevice().getDeviceInfo();
        out.put("backend", device.backendName());
        out.put("gpu", device.name());
        out.put("vendor", device.vendorName());
        out.put("driver", device.driverInfo());

        // Gives a value such as "1920x1080", taken from the window's current width and height.
        out.put("resolution", minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight());
        out.put("vsync", String.valueOf(minecraft.options.enableVsync().get()));
        out.put("fps limit", String.valueOf(minecraft.options.framerateLimit().get()));
        out.put("shader pack", irisPack());

        return out;
    }

    /**
     * Returns a message explaining why this setup cannot be profiled, or null when it can.
     */
    static @Nullable String unsupported(Map<String, String> environment) {
        // Comparing the "OpenGL" literal makes a missing backend count as false, and the ""
        // default keeps startsWith from failing on a missing gpu entry.
        if ("OpenGL".equals(environment.get("backend")) && environment.getOrDefault("gpu", "").startsWith("Apple")) {
            return "Apple's OpenGL driver returns no GPU timestamps. Switch to Vulkan to profile on this Mac.";
        }
        return null;
    }

    /**
     * True when GPU times can only be resolved per render pass.
     * <p>
     * Metal resolves timestamps nowhere but encoder boundaries, so MoltenVK cannot time calls on this hardware and
     * reports whole render passes instead.
     */
    static boolean passLevelOnly(Map<String, String> environment) {
        // Both conditions must hold, and missing entries default to "" so they simply do not
        // match.
        return environment.getOrDefault("driver", "").contains("MoltenVK")
            && environment.getOrDefault("gpu", "").startsWith("Apple");
    }

    private static String version(FabricLoader loader, String id) {
        // A mod id with no container reports "?" instead of failing the whole description.
        return loader.getModContainer(id)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse("?");
    }

    private static String irisPack() {
        // Checking the loaded state first means the reflective lookup below only runs when the mod
        // is present.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return "iris not installed";
        // Reflection, so this compiles and runs whether or not Iris is present.
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            // Boolean.TRUE.equals reports "off" for any result that is not exactly true, including
            // null.
            return Boolean.TRUE.equals(apiClass.getMethod("isShaderPackInUse").invoke(api)) ? "in use" : "off";
        } catch (ReflectiveOperationException | LinkageError e) {
            // Any lookup, invocation or class-linking failure degrades to "unknown" instead of
            // aborting the report.
            return "unknown";
        }
    }
}
