/*
 * Accessor interface that makes DefaultChunkRenderer's fillCommandBuffer callable as a static
 * method. Other code can then fill a MultiDrawBatch for a region, its render data, a render list,
 * camera and pass, using the same logic as Sodium.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.data.SectionRenderDataStorage;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the default chunk renderer's batch fill. */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
public interface MixinVulkanChunkRendererInvoker {

    /**
     * Mixin generates the real body, which forwards all eight arguments in this order, so the
     * parameter types must match fillCommandBuffer exactly or the invoker will not apply.
     */
    @Invoker("fillCommandBuffer")
    static void polydium$fillCommandBuffer(final MultiDrawBatch batch,
                                           final RenderRegion renderRegion,
                                           final SectionRenderDataStorage renderDataStorage,
                                           final ChunkRenderList renderList,
                                           final CameraTransform camera,
                                           final TerrainRenderPass pass,
                                           final boolean useBlockFaceCulling,
                                           final boolean useIndexedTessellation) {
        // Mixin replaces this body, so reaching the throw means the invoker was never applied.
        throw new AssertionError();
    }
}
