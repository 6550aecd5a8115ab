/*
 * After Sodium's chunk build buffers are constructed, walks every render pass and its model
 * builder. On each facing's vertex buffer it records an int for the pass and whether the pass is
 * translucent, so buffer-level code can tell which pass it serves.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceMap;
import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.BakedChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.melmevik.polydium.client.perf.SectionBounds;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tags every builder's per-facing vertex buffers with the identity and translucency of its render pass.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers", remap = false)
public abstract class MixinOcclusionBoundsBuffers {
    @Shadow
    @Final
    private Reference2ReferenceOpenHashMap<TerrainRenderPass, BakedChunkModelBuilder> builders;

    /**
     * At RETURN the builders map is already populated; an earlier hook would find nothing to tag.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$tagPasses(CallbackInfo ci) {
        for (Reference2ReferenceMap.Entry<TerrainRenderPass, BakedChunkModelBuilder> entry : builders.reference2ReferenceEntrySet()) {
            // System.identityHashCode depends on the pass object itself, not on any equals or
            // hashCode override.
            int pass = System.identityHashCode(entry.getKey());
            boolean translucent = entry.getKey().isTranslucent();
            for (ModelQuadFacing facing : ModelQuadFacing.VALUES) {
                ((SectionBounds.PassHolder) entry.getValue().getVertexBuffer(facing)).polydium$setPass(pass, translucent);
            }
        }
    }
}
