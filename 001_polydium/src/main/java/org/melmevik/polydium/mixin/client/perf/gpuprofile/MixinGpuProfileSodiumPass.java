/*
 * Around each DefaultChunkRenderer.render call, saves GpuProfiler's current labels, sets a pass
 * name and a pipeline label derived from the TerrainRenderPass argument, and restores the saved
 * labels at return. Draws profiled during render therefore carry the terrain labels, while those
 * after it get the outer labels back.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.sugar.Local;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-terrain-pass labelling: every call to DefaultChunkRenderer.render is labelled with the
 * terrain pass it draws. Pseudo with require = 0, since Sodium is optional.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/DefaultChunkRenderer", remap = false)
public abstract class MixinGpuProfileSodiumPass {

    // the profiler labels active before this pass, saved at HEAD and restored at RETURN
    @Unique
    private long polydium$outerLabels;

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void polydium$profileTerrainPass(
            CallbackInfo ci,
            @Local(argsOnly = true) TerrainRenderPass pass
    ) {
        // When not recording, nothing is saved here, and the RETURN hook likewise skips restoring.
        if (!GpuProfiler.recording) {
            return;
        }
        // save the inherited labels, then label this pass; restored at RETURN
        polydium$outerLabels = GpuProfiler.labels();
        GpuProfiler.pass("sodium terrain");
        // Translucency is checked first, so a translucent pass is labelled translucent even if it
        // supports fragment discard; a non-translucent pass with discard gives
        // sodium:terrain/cutout.
        GpuProfiler.pipeline(pass, p -> "sodium:terrain/" + (p.isTranslucent() ? "translucent"
                : p.supportsFragmentDiscard() ? "cutout" : "solid"));
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void polydium$endTerrainPass(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Reinstates the labels saved at HEAD so that later draws are not tagged as terrain.
            GpuProfiler.restoreLabels(polydium$outerLabels);
        }
    }
}
