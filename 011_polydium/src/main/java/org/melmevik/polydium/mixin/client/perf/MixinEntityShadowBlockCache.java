/*
 * Wraps the entity renderer's per-piece shadow extraction so that, on the render thread, block
 * data comes from EntityShadowBlockCache and the shadow piece is built here. Off that thread the
 * original method runs unchanged. A null cache entry adds no piece for that position.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.melmevik.polydium.client.perf.EntityShadowBlockCache;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Replaces the block lookups {@link EntityRenderer#extractShadowPiece} performs per piece
 * with a single cached {@link EntityShadowBlockCache} read on the render thread.
 */
@Mixin(EntityRenderer.class)
public class MixinEntityShadowBlockCache {

    @WrapMethod(method = "extractShadowPiece")
    private void polydium$cachedShadowPiece(
        EntityRenderState state,
        Level level,
        float strength,
        BlockPos.MutableBlockPos sensorPos,
        ChunkAccess chunkAccess,
        Operation<Void> original
    ) {
        if (!RenderSystem.isOnRenderThread()) {
            original.call(state, level, strength, sensorPos, chunkAccess);
            return;
        }
        EntityShadowBlockCache.Entry entry = EntityShadowBlockCache.get(level, sensorPos, chunkAccess);
        if (entry == null) {
            return;
        }
        // Alpha fades with height. Strength 1.0 with the entity 1.0 above the sensor block gives a
        // factor of 0.5, which is halved again and scaled by the entry's brightness, so the result
        // is 0.25 times that brightness, clamped to 0..1.
        float alphaFactor = strength - (float) (state.y - (double) sensorPos.getY()) * 0.5F;
        float alpha = Mth.clamp(
            alphaFactor * 0.5F * Lightmap.getBrightness(level.dimensionType(), entry.brightness()), 0.0F, 1.0F);
        // Offsets are the sensor block minus the entity position, so y is negative for blocks
        // below the entity.
        float x = (float) ((double) sensorPos.getX() - state.x);
        float y = (float) ((double) sensorPos.getY() - state.y);
        float z = (float) ((double) sensorPos.getZ() - state.z);
        state.shadowPieces.add(new EntityRenderState.ShadowPiece(x, y, z, entry.shape(), alpha));
    }
}
