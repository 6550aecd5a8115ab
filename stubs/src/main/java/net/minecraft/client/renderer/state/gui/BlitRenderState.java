/* Stand-in for Minecraft's BlitRenderState (26.x names, plain). */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2fc;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose, int x0, int y0, int x1, int y1,
                              float u0, float u1, float v0, float v1, int color, ScreenRectangle scissorArea, ScreenRectangle bounds)
    implements GuiElementRenderState {
    /**
     * Adds no vertices here; Minecraft's version emits the blit quad's corners.
     */
    @Override
    public void buildVertices(VertexConsumer builder) {
    }
}
