/*
 * Injects at the head of ChunkBuildBuffers.createMesh, before the mesh for the given pass is
 * assembled, and reorders quads in place in native memory. For the pass's ChunkModelBuilder it
 * visits each facing's vertex buffer and passes its address, quad count and facing index to
 * NearestPlaneOrder.sort. Because the buffer is permuted before createMesh reads it, the built
 * mesh carries the new order.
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
import org.melmevik.polydium.client.perf.NearestPlaneOrder;
import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Before {@code ChunkBuildBuffers.createMesh} builds a pass's mesh, sorts the quads of each
 * directional vertex buffer into nearest-plane order via {@link NearestPlaneOrder}.
 *
 * <p>The sort runs only when {@link PolydiumToggles#nearestPlaneQuadOrder} is on, the pass is not
 * translucent, and the vertex type is exactly {@link CompactChunkVertex}, since the sort relies on
 * that vertex layout.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildBuffers", remap = false)
public abstract class MixinSodiumNearestPlaneOrder {
	/**
	 * Compared by exact class, so subclasses of CompactChunkVertex are skipped as well.
	 */
	@Shadow @Final private ChunkVertexType vertexType;

	@Inject(
					method = "createMesh",
					at = @At("HEAD"))
	private void polydium$nearestPlaneFirst(TerrainRenderPass pass, boolean forceUnassigned, CallbackInfoReturnable<BuiltSectionMeshParts> cir) {
		if (!PolydiumToggles.nearestPlaneQuadOrder || pass.isTranslucent()) return;
		if (vertexType.getClass() != CompactChunkVertex.class) return;
		ChunkModelBuilder builder = ((ChunkBuildBuffers) (Object) this).get(pass);
		// Only the first DIRECTIONS entries of VALUES are visited, and the loop index doubles as
		// the facing number given to the sort.
		for (int dir = 0; dir < ModelQuadFacing.DIRECTIONS; dir++) {
			ChunkMeshBufferBuilder buffer = builder.getVertexBuffer(ModelQuadFacing.VALUES[dir]);
			if (buffer.isEmpty()) continue;
			// The address of the buffer's written region; the sort works on it directly, without a
			// copy.
			long base = MemoryUtil.memAddress(buffer.slice());
			// Four vertices per quad.
			int quads = buffer.count() / 4;
			// Example: 48 vertices give 12 quads. Integer division means a count not divisible by
			// 4 would leave the trailing vertices out of the sort.
			NearestPlaneOrder.sort(base, quads, dir);
		}
	}
}
