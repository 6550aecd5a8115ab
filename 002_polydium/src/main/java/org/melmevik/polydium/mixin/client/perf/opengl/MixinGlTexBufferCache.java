/*
 * Three hooks in method_68351 and setupDraw pass state forward within one call. The redirect
 * records the class_11273, the first later GpuBufferSlice.buffer() result records the buffer, and
 * the glTexBuffer wrap uses both. Both captures are cleared in the wrap whatever the outcome, so
 * an old pair cannot reach a later attach. The map is static and shared by all encoders.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import com.google.common.collect.MapMaker;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Map;

import net.minecraft.class_284;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.Slice;

// Skips glTexBuffer when the captured class_11273 is already attached to the same open buffer object. A weak-key map remembers the buffer last attached to each class_11273.
@Mixin(targets = "net/minecraft/class_10860")
public abstract class MixinGlTexBufferCache {

    /**
     * Guava weak-key maps compare keys by identity and drop an entry once its class_11273 is
     * garbage-collected.
     */
    @Unique
    private static final Map<class_284.class_11273, GpuBuffer> polydium$attached = new MapMaker().weakKeys().makeMap();

    @Unique
    private class_284.class_11273 polydium$utb;
    @Unique
    private GpuBuffer polydium$buffer;

    @Redirect(method = {"method_68351", "setupDraw"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_284$class_11273;comp_4154()I"))
    private int polydium$captureUtb(final class_284.class_11273 utb) {
        this.polydium$utb = utb;
        return utb.comp_4154();
    }

    /**
     * The slice starts at the comp_4154 call, so ordinal 0 picks the first buffer() call after the
     * class_11273 is read.
     */
    @ModifyExpressionValue(method = {"method_68351", "setupDraw"}, slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/class_284$class_11273;comp_4154()I")), at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/buffers/GpuBufferSlice;buffer()Lcom/mojang/blaze3d/buffers/GpuBuffer;", ordinal = 0))
    private GpuBuffer polydium$captureBuffer(final GpuBuffer buffer) {
        this.polydium$buffer = buffer;
        return buffer;
    }

    @WrapWithCondition(method = {"method_68351", "setupDraw"}, at = {@At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL33C;glTexBuffer(III)V"), @At(value = "INVOKE", target = "Lorg/lwjgl/opengl/GL31;glTexBuffer(III)V")})
    private boolean polydium$attachIfChanged(final int target, final int format, final int handle) {
        final class_284.class_11273 utb = this.polydium$utb;
        final GpuBuffer buffer = this.polydium$buffer;
        this.polydium$utb = null;
        this.polydium$buffer = null;
        if (utb == null || buffer == null || buffer.isClosed()) return true; // uncaptured or closed buffers are always attached and never cached
        // Buffers are compared by reference. Example: the same class_11273 with the same open
        // buffer twice skips the second glTexBuffer, while a different GpuBuffer object attaches
        // again.
        if (polydium$attached.get(utb) == buffer) return false;
        // The entry is stored only when the attach is allowed, so the map records what was last
        // sent for that class_11273.
        polydium$attached.put(utb, buffer);
        return true;
    }
}
