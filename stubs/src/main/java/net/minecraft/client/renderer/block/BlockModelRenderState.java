/* Stand-in for Minecraft's BlockModelRenderState (26.x names, plain). */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class BlockModelRenderState {
    public int blockLightCoords;

    public void submitWithZOffset(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
    }
}
