/* Stand-in for Minecraft's PreparedRenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;

public record PreparedRenderType(String name, RenderPipeline pipeline, ScissorState scissorState, Object dynamicTransforms,
                                 Object oitPipelineSet, List<Texture> textures) {
    /* A texture bound by name. */
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
