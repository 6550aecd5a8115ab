/*
 * Opens a GpuProfiler draw entry carrying batch.size at the start of each Sodium
 * multiDrawElementsBaseVertex call and closes it at return, both gated on recording. Labels set
 * earlier, for example by MixinGpuProfileSodiumPass, are left untouched here.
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

/**
 * Brackets Sodium's terrain multi-draw calls, one level below the terrain pass, recording the
 * batch size. Pseudo with require = 0, since Sodium is optional.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gl/device/GLRenderDevice$ImmediateDrawCommandList", remap = false)
public abstract class MixinGpuProfileSodiumGl {

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("HEAD"), require = 0)
    private void polydium$profileTerrain(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // The batch's size field is read at HEAD, before the draw itself runs.
            GpuProfiler.beginDraw(null, batch.size);
        }
    }

    @Inject(method = "multiDrawElementsBaseVertex", at = @At("RETURN"), require = 0)
    private void polydium$profileTerrainEnd(MultiDrawBatch batch, GlIndexType indexType, CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Closes the entry opened at HEAD for this same call.
            GpuProfiler.end(null);
        }
    }
}
