/*
 * Wraps Sodium's multiDrawElementsBaseVertex in a beginDraw and end pair on the profiler. @Pseudo
 * lets the mixin target a class that may not be present, and require = 0 lets each hook find no
 * method without failing. remap = false keeps the target names as written.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.gl.tessellation.GlIndexType;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Times Sodium's terrain multi-draw batches, counting each draw in the batch.
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.device.GLRenderDevice$ImmediateDrawCommandList", remap = false)
public abstract class MixinGpuProfileSodiumGl {
    @Inject(method = "multiDrawElementsBaseVertex", at = @At("HEAD"), require = 0)
    private void polydium$profileTerrain(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // batch.size becomes the draw count, so a batch of 12 draws calls beginDraw(null, 12).
            GpuProfiler.beginDraw(null, batch.size);
        }
    }

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("RETURN"), require = 0)
    private void polydium$profileTerrainEnd(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // This closes the region opened at HEAD for the same batch.
            GpuProfiler.end(null);
        }
    }
}
