/* Stand-in for Minecraft's BakedQuad (26.x names, plain). */
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.rendertype.RenderType;

public record BakedQuad(MaterialInfo materialInfo) {
    public record MaterialInfo(RenderType itemRenderType, RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType) {
    }
}
