/* Stand-in for Minecraft's RenderTypeFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

import java.util.List;

import net.minecraft.client.renderer.oit.OitStage;

public class RenderTypeFeatureRenderer<T> extends FeatureRenderer<T> {
    public void executeGroup(FeatureFrameContext context, OitStage stage, RenderPass pass, int group, List<?> draws, boolean outline) {
    }
    protected VertexConsumer getVertexBuilder(RenderType renderType) {
        return null;
    }
}
