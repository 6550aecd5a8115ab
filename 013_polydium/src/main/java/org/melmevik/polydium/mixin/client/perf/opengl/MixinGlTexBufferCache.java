/*
 * Skips glTexBuffer calls that would attach the same buffer to the same texel-buffer uniform
 * again. The texture() call records the uniform, and the first buffer() after it records the
 * buffer. The attach then checks both against a map of earlier attaches.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.google.common.collect.MapMaker;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.Uniform;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class MixinGlTexBufferCache {
    /**
     * The map is static, so all encoders share it. Weak keys drop an entry once its uniform
     * becomes unreachable. Buffers are compared by identity.
     */
    @Unique
    private static final Map<Uniform.Utb, GpuBuffer> polydium$attached = new MapMaker().weakKeys().makeMap();

    @Unique private Uniform.Utb polydium$utb; // the uniform being processed, captured at texture()
    @Unique private GpuBuffer polydium$buffer; // its backing buffer

    @Redirect(
        method = {"trySetup", "setupDraw"},
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/Uniform$Utb;texture()I")
    )
    private int polydium$captureUtb(Uniform.Utb instance) {
        // Must run before the buffer capture and the attach in the same pass through the loop. The
        // attach pairs whatever was captured last.
        this.polydium$utb = instance;

        return instance.texture();
    }

    @ModifyExpressionValue(
        method = {"trySetup", "setupDraw"},
        // the first buffer() call after texture()
        slice = @Slice(from = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/opengl/Uniform$Utb;texture()I")),
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/GpuBufferSlice;buffer()Lcom/mojang/blaze3d/buffers/GpuBuffer;", ordinal = 0)
    )
    private GpuBuffer polydium$captureBuffer(GpuBuffer original) {
        // The slice starting at texture() makes this the buffer of the uniform just captured.
        this.polydium$buffer = original;

        return original;
    }

    @WrapWithCondition(
        method = {"trySetup", "setupDraw"},
        at = {
            @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glTexBuffer(III)V"),
            @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL31;glTexBuffer(III)V")
        }
    )
    private boolean polydium$attachIfChanged(int target, int format, int handle) {
        Uniform.Utb utb = this.polydium$utb;
        GpuBuffer buffer = this.polydium$buffer;
        // Both captures are cleared after use, so a later glTexBuffer without fresh captures
        // always goes through.
        this.polydium$utb = null;
        this.polydium$buffer = null;

        if (utb == null || buffer == null || buffer.isClosed()) {
            // Without a captured uniform and a live buffer the attach can't be judged redundant.
            return true;
        }

        // Skip re-attaching the buffer already attached to this uniform.
        if (polydium$attached.get(utb) == buffer) return false;

        // Recorded before the attach goes ahead. Example: a uniform attached to buffer B skips the
        // next attach of B, but attaching C replaces the entry and runs.
        polydium$attached.put(utb, buffer);

        return true;
    }
}
