/*
 * Opens a GpuProfiler entry at the start of every GlStateManager._drawElements and closes it at
 * return, both only while recording. The label comes from polydium$label, which prefers the
 * render-type label stored by MixinGpuProfileLegacyRenderType and otherwise describes the shader
 * set on RenderSystem.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_5944;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets each legacy GlStateManager element draw, labelled with the render type being drawn
 * or, failing that, the currently bound shader.
 */
@Mixin(GlStateManager.class)
public abstract class MixinGpuProfileLegacyDraw {

    @Inject(method = "_drawElements", at = @At("HEAD"))
    private static void polydium$profileDraw(CallbackInfo ci) {
        // label built lazily - only an actually recording frame pays for the concatenation
        if (GpuProfiler.recording) {
            // The text is passed through GpuProfiler.label and keyed under NO_PASS before begin is
            // called.
            GpuProfiler.begin(null, GpuProfiler.key(GpuProfiler.NO_PASS, GpuProfiler.label(polydium$label())), 1);
        }
    }

    @Inject(method = "_drawElements", at = @At("RETURN"))
    private static void polydium$profileDrawEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            GpuProfiler.end(null);
        }
    }

    private static String polydium$label() {
        // prefer the label of the render type currently being drawn
        String label = GpuProfiler.legacyLabel();
        if (label != null) {
            return label;
        }
        // otherwise fall back to the shader currently set on RenderSystem
        class_5944 shader = RenderSystem.getShader();
        // For example, with no stored label and a shader set, the result is "shader " followed by
        // its method_35787 value; with neither, it is "(no shader)".
        return shader == null ? "(no shader)" : "shader " + shader.method_35787();
    }
}
