/*
 * Wraps Sodium's DefaultChunkRenderer.render so each terrain pass either runs Sodium's own body
 * unchanged or goes to SodiumVulkan.render instead, chosen per call by the VulkanActive.active
 * flag. The Vulkan branch also passes the shared quad index buffer that this renderer instance
 * holds.
 */
package org.melmevik.polydium.mixin.client.perf.sodium.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuSampler;

import net.caffeinemc.mods.sodium.client.gl.buffer.GlTexelBuffer;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.ChunkRenderMatrices;
import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.SharedQuadIndexBuffer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderListIterable;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.melmevik.polydium.vulkan.VulkanActive;
import org.melmevik.polydium.vulkan.sodium.SodiumVulkan;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** When Vulkan is active, draw the terrain through the Vulkan path instead of Sodium's GL renderer. */
@Mixin(value = DefaultChunkRenderer.class, remap = false)
public abstract class MixinVulkanChunkRenderer {
    /**
     * Shadowed so the Vulkan branch draws with the index buffer this renderer already holds; it is
     * final in the target, so it is only read here.
     */
    @Shadow @Final private SharedQuadIndexBuffer sharedIndexBuffer;

    /**
     * The wrapper replaces the whole method body, so Sodium's renderer runs only when
     * original.call is invoked, at most once per call.
     */
    @WrapMethod(method = "render")
    private void polydium$renderVulkan(ChunkRenderMatrices matrices, CommandList commandList,
                                       ChunkRenderListIterable renderLists, TerrainRenderPass renderPass,
                                       CameraTransform camera, FogParameters parameters, boolean indexedRenderingEnabled,
                                       GpuSampler terrainSampler, GpuBufferSlice uniformBuffer,
                                       GlTexelBuffer sectionTimeInfoTexture, Operation<Void> original) {
        // The flag is read on every call, so a change takes effect on the next render pass.
        if (!VulkanActive.active) {
            original.call(matrices, commandList, renderLists, renderPass, camera, parameters,
                indexedRenderingEnabled, terrainSampler, uniformBuffer, sectionTimeInfoTexture);
            // Without this return the Vulkan path would also draw the same pass after the GL
            // renderer did.
            return;
        }
        // Matrices, fog parameters and the section time-info texture are not forwarded here.
        SodiumVulkan.render(commandList, renderLists, renderPass, camera,
            indexedRenderingEnabled, this.sharedIndexBuffer, terrainSampler, uniformBuffer);
    }
}
