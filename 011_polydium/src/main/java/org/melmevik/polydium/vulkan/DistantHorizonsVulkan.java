package org.melmevik.polydium.vulkan;

import net.minecraft.class_2960;

/** Vulkan adjustments for Distant Horizons shaders and projection depth terms. */
public final class DistantHorizonsVulkan {

    private DistantHorizonsVulkan() {
    }

    static String shader(class_2960 id, String source) {
        if (source == null || !id.method_12836().equals("distanthorizons")) {
            return source;
        }
        source = source.replace("dFdxFine(", "dFdx(").replace("dFdyFine(", "dFdy(");
        if (!VulkanActive.zZeroToOne()) {
            return source;
        }
        // With 0..1 depth, only x and y are remapped to NDC; z is kept as-is.
        return source.replace("ndc.xyz = ndc.xyz * 2.0 - 1.0;", "ndc.xy = ndc.xy * 2.0 - 1.0;")
            .replaceAll("vec4\\((\\w+) \\* 2\\.0 - 1\\.0, 1\\.0\\)", "vec4($1.xy * 2.0 - 1.0, $1.z, 1.0)");
    }

    public static float m22(float nearClip, float farClip) {
        return farClip / (nearClip - farClip);
    }

    public static float m23(float nearClip, float farClip) {
        return farClip * nearClip / (nearClip - farClip);
    }
}
