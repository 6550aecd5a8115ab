/*
 * Reads Shade & Saturation Slider's config fields through method handles resolved once at class
 * load, so no compile-time dependency on that mod exists. slice() lazily creates the storage,
 * folds both fields into one float and hands a Block to method_71102; endFrame() calls
 * method_71100 only once storage exists. Check LOADED before calling slice(), since the handles
 * are null otherwise.
 */
package org.melmevik.polydium.vulkan.sodium;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;

import net.minecraft.class_11280;

import org.melmevik.polydium.compat.Mods;
import org.slf4j.LoggerFactory;

/**
 * Vulkan feed for shadesaturationslider's saturation: reads the mod's config
 * and hands the live value to the terrain shaders as a uniform block.
 *
 * Everything is reflective so polydium doesn't need to depend on SSS jar.
 * {@link #LOADED} tells whether the config values could be found.
 */
public final class SssVulkan {
    /**
     * Uniform block name.
     */
    public static final String UNIFORM = "SssSaturation";

    private static final MethodHandle SATURATION;
    private static final MethodHandle SATURATION_THEN_FOG;
    public static final boolean LOADED;

    /**
     * Null until the first slice() call, and endFrame relies on that to do nothing before it.
     */
    private static class_11280<Block> storage;

    static {
        MethodHandle saturation = null;
        MethodHandle thenFog = null;

        // When the mod is absent both handles stay null and LOADED ends false.
        if (Mods.loaded("shadesaturationslider")) {
            try {
                final Class<?> config = Class.forName(
                    "me.cortex.sss.client.Config",
                    true,
                    SssVulkan.class.getClassLoader()
                );
                // publicLookup only finds public members, so a non-public field also lands in the
                // catch.
                final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                saturation = lookup.findStaticGetter(config, "SATURATION", float.class);
                thenFog = lookup.findStaticGetter(config, "SATURATION_THEN_FOG", boolean.class);
            } catch (final ReflectiveOperationException e) {
                LoggerFactory
                    .getLogger("polydium/vulkan")
                    .warn("Shade & Saturation Slider config not found, terrain saturation is off", e);
                // Clearing both matters when the first getter resolved but the second did not;
                // otherwise LOADED would be true with a null SATURATION_THEN_FOG.
                saturation = null;
                thenFog = null;
            }
        }

        SATURATION = saturation;
        SATURATION_THEN_FOG = thenFog;
        LOADED = saturation != null;
    }

    private SssVulkan() {}

    /**
     * The live saturation slice, written into the uniform storage on each call.
     * The storage is created on first use.
     */
    public static GpuBufferSlice slice() {
        if (storage == null) {
            storage = new class_11280<>("Shade & Saturation terrain uniforms", 16, 8);
        }
        return storage.method_71102(new Block(multiplier()));
    }

    /**
     * Ends the frame on the uniform storage, if it has been created.
     */
    public static void endFrame() {
        if (storage != null) {
            storage.method_71100();
        }
    }

    /**
     * The configured saturation, negated when saturation is applied after fog.
     */
    private static float multiplier() {
        try {
            // invokeExact needs the cast to match the getter's type exactly, here float.
            final float saturation = (float) SATURATION.invokeExact();
            // The sign carries the flag: saturation 1.5 with SATURATION_THEN_FOG true yields -1.5.
            return (boolean) SATURATION_THEN_FOG.invokeExact() ? -saturation : saturation;
        } catch (final Throwable t) {
            // Also covers the NullPointerException from calling a null handle when LOADED is
            // false.
            throw new IllegalStateException(t);
        }
    }

    /**
     * The {@code SssSaturation} block, a single std140 float.
     */
    private record Block(float multiplier) implements class_11280.class_11281 {
        @Override
        public void method_71104(final ByteBuffer buffer) {
            Std140Builder.intoBuffer(buffer).putFloat(this.multiplier).get();
        }
    }
}
