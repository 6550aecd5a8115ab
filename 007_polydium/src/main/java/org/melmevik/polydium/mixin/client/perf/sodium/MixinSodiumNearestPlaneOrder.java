/*
 * Runs at the head of createMesh, before the pass's vertex buffers are read into a mesh, and sorts
 * each facing's quads in place in native memory. The early return leaves the buffers exactly as
 * sodium built them.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.data.BuiltSectionMeshParts;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexType;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.impl.CompactChunkVertex;

import org.lwjgl.system.MemoryUtil;
import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.NearestPlaneOrder;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Before a mesh is created for a non-translucent pass, reorders the quads of each facing's vertex
 * buffer with {@link NearestPlaneOrder}. Only applies to the compact chunk vertex format and only
 * while {@link PolydiumToggles#nearestPlaneQuadOrder} is enabled; translucent passes keep
 * sodium's own ordering.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers", remap = false)
public abstract class MixinSodiumNearestPlaneOrder {

    /**
     * The build buffers' vertex type, checked so the in-place sort only ever sees the one vertex
     * layout it is given.
     */
    @Shadow
    @Final
    private ChunkVertexType vertexType;

    @Inject(method = "createMesh", at = @At("HEAD"))
    private void polydium$nearestPlaneFirst(final TerrainRenderPass pass, final int visibleSlices, final boolean forceUnassigned, final boolean sliceReordering, final CallbackInfoReturnable<BuiltSectionMeshParts> cir) {
        // An exact class comparison, so subclasses of CompactChunkVertex are skipped as well.
        if (!PolydiumToggles.nearestPlaneQuadOrder || pass.isTranslucent() || vertexType.getClass() != CompactChunkVertex.class) return;
        // The cast through Object is needed because this mixin class is not declared as a subtype
        // of ChunkBuildBuffers.
        final ChunkModelBuilder builder = ((ChunkBuildBuffers) (Object) this).get(pass);
        // The int index is used both to look up the facing in VALUES and as the facing argument to
        // the sort, so both must follow the same order.
        for (int quadFacing = 0; quadFacing < ModelQuadFacing.DIRECTIONS; quadFacing++) {
            final ChunkMeshBufferBuilder buf = builder.getVertexBuffer(ModelQuadFacing.VALUES[quadFacing]);
            // count() is divided by 4, one quad per four vertices: 24 vertices give 6 quads. Empty
            // buffers are skipped.
            if (!buf.isEmpty()) NearestPlaneOrder.sort(MemoryUtil.memAddress(buf.slice()), buf.count() / 4, quadFacing);
        }
    }
}
