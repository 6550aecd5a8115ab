/*
 * After setBlockState on a LevelChunk or ProtoChunk, updates the chunk's sky light source map for
 * the changed column. The map is read raw through ChunkSkyLightSourcesAccessor, so a chunk that
 * has not built one yet is skipped instead of having one created.
 */
package org.melmevik.polydium.mixin.client.perf.scalablelux;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

 @Mixin({ LevelChunk.class, ProtoChunk.class })
 public abstract class MixinSkyLightSourcesUpdate {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void polydium$updateSkyLightSources(
       CallbackInfoReturnable<BlockState> cir,
       @Local(argsOnly = true) BlockPos pos
    ) {
      // A null return is treated as no change, so the update is skipped.
      if (cir.getReturnValue() == null) {
        return;
      }

      ChunkSkyLightSources skyLightSources = ((ChunkSkyLightSourcesAccessor) this).polydium$getSkyLightSourcesRaw();
      if (skyLightSources != null) {
        // Masking with 15 turns world x and z into chunk-local 0..15, for example x = -3 gives 13,
        // while y stays a world coordinate.
        skyLightSources.update(ChunkAccess.class.cast(this), pos.getX() & 15, pos.getY(), pos.getZ() & 15);
      }
    }
 }
