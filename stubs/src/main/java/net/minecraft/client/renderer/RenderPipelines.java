/* Stand-in for Minecraft's RenderPipelines (26.x names, plain). */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.oit.OitPipelineSet;

public class RenderPipelines {
    public static final OitPipelineSet OIT_PARTICLE = new OitPipelineSet();
}
