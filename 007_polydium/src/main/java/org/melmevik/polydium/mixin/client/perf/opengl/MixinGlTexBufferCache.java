/*
 * Tracks, for each texture buffer uniform, which GpuBuffer was last attached to it, and skips
 * repeated glTexBuffer calls inside trySetup and setupDraw. The Utb.texture() redirect records the
 * uniform, and the first GpuBufferSlice.buffer() after it records the buffer. The glTexBuffer
 * condition then reads both captures, clears them and compares them against the shared map. The
 * order texture(), buffer(), glTexBuffer within one method call is assumed. Clearing the captures
 * each time keeps one uniform's data from being paired with a later call.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.google.common.collect.MapMaker;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.backend.opengl.Uniform;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

// Skips glTexBuffer when the same open buffer is already attached to the texture buffer uniform.
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public abstract class MixinGlTexBufferCache {
    /**
     * Static, so it is shared by all encoders. Guava's weakKeys compares keys by identity and lets
     * an entry go once its Utb is unreachable.
     */
    @Unique
    private static final Map<Uniform.Utb, GpuBuffer> polydium$attached = new MapMaker().weakKeys().makeMap();

    /**
     * Per-encoder scratch fields that live only between the capture hooks and the next glTexBuffer
     * call.
     */
    @Unique
    private Uniform.Utb polydium$utb;
    @Unique
    private GpuBuffer polydium$buffer;

    @Redirect(
            method = {"trySetup", "setupDraw"},
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/Uniform$Utb;texture()I")
    )
    private int polydium$captureUtb(Uniform.Utb instance) {
        polydium$utb = instance;
        return instance.texture();
    }

    @ModifyExpressionValue(
            method = {"trySetup", "setupDraw"},
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/buffers/GpuBufferSlice;buffer()Lcom/mojang/renderpearl/api/buffers/GpuBuffer;", ordinal = 0),
            slice = @Slice(from = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/Uniform$Utb;texture()I"))
    )
    private GpuBuffer polydium$captureBuffer(GpuBuffer gpuBuffer) {
        polydium$buffer = gpuBuffer;
        return gpuBuffer;
    }

    @WrapWithCondition(
            method = {"trySetup", "setupDraw"},
            at = {
                    @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glTexBuffer(III)V"),
                    @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL31;glTexBuffer(III)V")
            }
    )
    private boolean polydium$attachIfChanged(int target, int internalFormat, int buffer) {
        var utb = polydium$utb;
        var gpuBuffer = polydium$buffer;
        polydium$utb = null;
        polydium$buffer = null;
        // Without a full capture, or with a closed buffer, the call always goes through and the
        // map is left unchanged.
        if (utb == null || gpuBuffer == null || gpuBuffer.isClosed()) {
            return true;
        }
        // Reference comparison: if the same buffer object was the last one attached to this
        // uniform, glTexBuffer is skipped.
        if (polydium$attached.get(utb) == gpuBuffer) {
            return false;
        }
        // Recorded before returning true, so the next identical attachment for this uniform is
        // skipped.
        polydium$attached.put(utb, gpuBuffer);
        return true;
    }
}
