/*
 * Wraps DefaultChunkRenderer.render so one flag, VulkanActive.active, picks the path on each call.
 * When the flag is false, the original method gets the eight arguments unchanged. When it is true,
 * the work goes to SodiumVulkan.render instead, with the renderer's shared quad index buffer and a
 * globals value built from the matrices and fog parameters. The original render body does not run
 * at all in that case.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.SharedQuadIndexBuffer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.class_12137;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.sodium.SodiumVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Routes chunk rendering through the Vulkan terrain pipeline when Vulkan is active and keeps
 * the GL path unchanged otherwise. */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class MixinVulkanSodium08ChunkRenderer {

    /**
     * Shadowed so the Vulkan path can reuse the same shared index buffer the GL path draws with.
     */
    @Shadow
    @Final
    private SharedQuadIndexBuffer sharedIndexBuffer;

    @WrapMethod(method = "render")
    private void polydium$renderVulkan(final ChunkRenderMatrices matrices,
                                       final CommandList commandList,
                                       final ChunkRenderListIterable renderLists,
                                       final TerrainRenderPass renderPass,
                                       final CameraTransform camera,
                                       final FogParameters parameters,
                                       final boolean indexedRenderingEnabled,
                                       final class_12137 regionSampler,
                                       final Operation<Void> original) {
        // The return below is needed so that a GL frame never falls through into the Vulkan call.
        if (!VulkanActive.active) {
            original.call(matrices, commandList, renderLists, renderPass, camera, parameters,
                    indexedRenderingEnabled, regionSampler);
            return;
        }
        // Matrices and fog parameters are not passed separately. SodiumVulkan.globals08 folds them
        // into one value, and commandList, lists, pass, camera, sampler and the indexed flag pass
        // through as received.
        SodiumVulkan.render(commandList, renderLists, renderPass, camera,
                indexedRenderingEnabled, this.sharedIndexBuffer, regionSampler,
                SodiumVulkan.globals08(matrices, parameters));
    }
}
