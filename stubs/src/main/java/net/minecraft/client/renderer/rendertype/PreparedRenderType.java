/* Stand-in for Minecraft's PreparedRenderType (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

import java.util.List;

import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.oit.OitPipelineSet;

public class PreparedRenderType {
    public String name() {
        return null;
    }

    public RenderPipeline pipeline() {
        return null;
    }

    public ScissorState scissorState() {
        return null;
    }

    public DynamicGpuData.Transform dynamicTransforms() {
        return null;
    }

    public OitPipelineSet oitPipelineSet() {
        return null;
    }

    public List<Texture> textures() {
        return List.of();
    }

    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
