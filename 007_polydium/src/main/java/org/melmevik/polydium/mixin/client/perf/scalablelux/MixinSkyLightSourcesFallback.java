/*
 * Makes ChunkAccess.getSkyLightSources build the sky light source map on demand whenever the field
 * is still null, filling a new ChunkSkyLightSources from this chunk. It uses double-checked
 * locking on the chunk so that concurrent callers build the map only once. After
 * initializeLightSources finishes, an existing map is filled again from the chunk's current
 * contents.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import java.lang.invoke.VarHandle;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

 @Mixin(ChunkAccess.class)
 public abstract class MixinSkyLightSourcesFallback {

    @Shadow protected ChunkSkyLightSources skyLightSources;

    @Shadow
    @Final
    protected LevelHeightAccessor levelHeightAccessor;

    @Inject(method = "getSkyLightSources", at = @At("HEAD"))
    private void polydium$buildSkyLightSources(CallbackInfoReturnable<ChunkSkyLightSources> cir) {
      // Fast path without the lock once the map exists.
      if (this.skyLightSources != null) {
        VarHandle.acquireFence();
        return;
      }

      synchronized (this) {
        // Checked again under the lock, so a second thread that waited does not rebuild over the
        // first thread's map.
        if (this.skyLightSources != null) {
          return;
        }
        ChunkSkyLightSources skyLightSources = new ChunkSkyLightSources(this.levelHeightAccessor);
        skyLightSources.fillFrom(ChunkAccess.class.cast(this));
        // The field is assigned only after fillFrom has finished, so the map is never stored
        // half-filled.
        VarHandle.releaseFence();
        this.skyLightSources = skyLightSources;
      }
    }

    /**
     * TAIL placement runs after vanilla initialization; a null field is left alone and is built on
     * the next get.
     */
    @Inject(method = "initializeLightSources", at = @At("TAIL"))
    private void polydium$refillSkyLightSources(CallbackInfo ci) {
      ChunkSkyLightSources skyLightSources = this.skyLightSources;
      if (skyLightSources != null) {
        skyLightSources.fillFrom(ChunkAccess.class.cast(this));
      }
    }
 }
