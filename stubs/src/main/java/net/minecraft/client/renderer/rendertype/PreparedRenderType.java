/* Stand-in for Minecraft's PreparedRenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;

public class PreparedRenderType {
    private final String name;
    private final RenderPipeline pipeline;
    private final ScissorState scissorState;
    private final Object dynamicTransforms;
    private final Object oitPipelineSet;
    private final List<Texture> textures;

    public PreparedRenderType(String name, RenderPipeline pipeline, ScissorState scissorState, Object dynamicTransforms,
                              Object oitPipelineSet, List<Texture> textures) {
        this.name = name;
        this.pipeline = pipeline;
        this.scissorState = scissorState;
        this.dynamicTransforms = dynamicTransforms;
        this.oitPipelineSet = oitPipelineSet;
        this.textures = textures;
    }

    public String name() {
        return name;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public ScissorState scissorState() {
        return scissorState;
    }

    public Object dynamicTransforms() {
        return dynamicTransforms;
    }

    public Object oitPipelineSet() {
        return oitPipelineSet;
    }

    public List<Texture> textures() {
        return textures;
    }

    /* A texture bound by name. */
    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
