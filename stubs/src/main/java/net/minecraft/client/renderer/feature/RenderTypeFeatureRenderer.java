/* Stand-in for Minecraft's RenderTypeFeatureRenderer (26.x names, plain). */
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public abstract class RenderTypeFeatureRenderer<T> extends FeatureRenderer<T> {
    protected VertexConsumer getVertexBuilder(RenderType renderType) {
        return null;
    }
}
