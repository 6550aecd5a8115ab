/*
 * Replaces EntityRenderer.extractShadowPiece on the render thread. The block's brightness and
 * shape come from an EntityShadowBlockCache entry for the position. The piece's alpha and its
 * offset from the entity are then computed and appended to state.shadowPieces. Other threads run
 * the original.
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
 * Takes the per-block brightness and shape for {@code extractShadowPiece} from
 * {@link EntityShadowBlockCache} on the render thread.
 */
@Mixin(EntityRenderer.class)
public class MixinEntityShadowBlockCache {
    @WrapMethod(method = "extractShadowPiece")
    private void polydium$cachedShadowPiece(EntityRenderState state, Level level, float pow, BlockPos.MutableBlockPos pos, ChunkAccess chunk, Operation<Void> original) {
        if (!RenderSystem.isOnRenderThread()) {
            original.call(state, level, pow, pos, chunk);
            return;
        }
        EntityShadowBlockCache.Entry entry = EntityShadowBlockCache.get(level, pos, chunk);
        // No entry means no shadow piece is added for this block.
        if (entry == null) {
            return;
        }
        // Shadow power drops by half a unit per block of depth below the entity. For example, pow
        // 1.0 with the entity 1 block above gives 0.5.
        float powerAtDepth = pow - (float) (state.y - pos.getY()) * 0.5F;
        // Half the remaining power, scaled by the dimension's brightness for the cached light
        // value and clamped to 0..1, so power that has gone negative at depth gives alpha 0.
        float alpha = Mth.clamp(powerAtDepth * 0.5F * Lightmap.getBrightness(level.dimensionType(), entry.brightness()), 0.0F, 1.0F);
        // Offsets are taken relative to the entity's position, in float.
        float relativeX = (float) ((double) pos.getX() - state.x);
        float relativeY = (float) ((double) pos.getY() - state.y);
        float relativeZ =  (float) ((double) pos.getZ() - state.z);
        state.shadowPieces.add(new EntityRenderState.ShadowPiece(relativeX, relativeY, relativeZ, entry.shape(), alpha));
    }
}
