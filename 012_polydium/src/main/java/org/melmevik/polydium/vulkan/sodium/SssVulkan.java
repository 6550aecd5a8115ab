/*
 * Reads the Shade & Saturation Slider mod's saturation settings through static getters that are
 * looked up reflectively once, at class load, and packs them into a one-float uniform for terrain
 * rendering. When the mod is missing or the lookup fails, both handles stay null and LOADED is
 * false, so callers must check LOADED before calling slice. Each slice call writes one block into
 * a lazily created shared storage, and endFrame must run once per frame to recycle those blocks.
 */
package org.melmevik.polydium.vulkan.sodium;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicUniformStorage;

import org.melmevik.polydium.compat.Mods;
import org.slf4j.LoggerFactory;

/** Shade & Saturation Slider support on Vulkan. */
public final class SssVulkan {
    /** Name of the saturation uniform block. */
    public static final String UNIFORM = "SssSaturation";

    // Static getters on the Shade & Saturation Slider config, looked up reflectively
    private static final MethodHandle SATURATION;
    private static final MethodHandle SATURATION_THEN_FOG;

    /** Whether the SSS mod is installed and its config could be read. */
    public static final boolean LOADED;

    /**
     * Stays null until the first slice call, so endFrame does nothing before any block has been
     * written.
     */
    private static DynamicUniformStorage<Block> storage;

    static {
        MethodHandle saturation = null, thenFog = null;
        if (Mods.loaded("shadesaturationslider")) {
            try {
                Class<?> config =
                        Class.forName(
                                "me.cortex.sss.client.Config",
                                true,
                                SssVulkan.class.getClassLoader());
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                saturation = lookup.findStaticGetter(config, "SATURATION", float.class);
                thenFog = lookup.findStaticGetter(config, "SATURATION_THEN_FOG", boolean.class);
            } catch (ReflectiveOperationException e) {
                LoggerFactory.getLogger("polydium/vulkan")
                        .warn("Shade & Saturation Slider config not found, terrain saturation is off", e);
                // Clearing both handles means a half-finished lookup (saturation found but the
                // flag missing) still leaves LOADED false, never a mismatched pair.
                saturation = thenFog = null;
            }
        }
        SATURATION = saturation;
        SATURATION_THEN_FOG = thenFog;
        LOADED = saturation != null;
    }

    private SssVulkan() {}

    /** The saturation multiplier as a std140 block (with the fog flag's sign), written into this frame's uniform storage. */
    public static GpuBufferSlice slice() {
        if (storage == null) {
            // Each block is 16 bytes, which holds the single std140 float.
            storage = new DynamicUniformStorage<>("Shade & Saturation terrain uniforms", 16, 8);
        }
        return storage.writeUniform(new Block(multiplier()));
    }

    /** Recycles this frame's blocks. */
    public static void endFrame() {
        if (storage != null) {
            storage.endFrame();
        }
    }

    private static float multiplier() {
        try {
            float saturation = (float) SATURATION.invokeExact();
            // The fog flag travels as the sign: saturation 0.5 with the flag set gives -0.5, and
            // with the flag clear gives 0.5.
            return (boolean) SATURATION_THEN_FOG.invokeExact() ? -saturation : saturation;
        } catch (Throwable t) {
            // Any failure, including calling this while the handles are null, surfaces as an
            // unchecked exception.
            throw new IllegalStateException(t);
        }
    }

    private record Block(float multiplier) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            Std140Builder.intoBuffer(buffer).putFloat(this.multiplier).get();
        }
    }
}
