/* Stand-in for Minecraft's renderpearl DepthStencilState (plain). */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
