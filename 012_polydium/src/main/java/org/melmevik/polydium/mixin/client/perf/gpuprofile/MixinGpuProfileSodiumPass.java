/*
 * Around DefaultChunkRenderer.render, sets the profiler's pass label and pipeline name for the
 * terrain pass being drawn. At RETURN it puts back the labels saved at HEAD. The saved value sits
 * in an instance field shared by the two hooks, so each RETURN depends on the HEAD of the same
 * call having stored it.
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

// Labels each Sodium terrain pass by its render type.
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public abstract class MixinGpuProfileSodiumPass {
    /**
     * This field is written at HEAD from GpuProfiler.labels() and read only at RETURN.
     */
    @Unique
    private long polydium$outerLabels;

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void polydium$profileTerrainPass(CallbackInfo ci, @Local(argsOnly = true) TerrainRenderPass pass) {
        if (!GpuProfiler.recording) return;
        // Captured before our labels are pushed, so RETURN restores the
        // caller's labels.
        polydium$outerLabels = GpuProfiler.labels();
        GpuProfiler.pass("sodium terrain");
        // The translucent test comes first, so a translucent pass that also supports fragment
        // discard is still named "sodium:terrain/translucent". Otherwise, discard support gives
        // "cutout" and its absence gives "solid".
        GpuProfiler.pipeline(pass, p -> "sodium:terrain/"
                + (p.isTranslucent() ? "translucent" : (p.supportsFragmentDiscard() ? "cutout" : "solid")));
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void polydium$endTerrainPass(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // No end() call is made here, because the HEAD hook opens no timed region; it only
            // changes labels.
            GpuProfiler.restoreLabels(polydium$outerLabels);
        }
    }
}
