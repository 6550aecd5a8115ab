/* Stand-in for Minecraft's renderpearl DepthStencilState (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp compareOp, boolean writeDepth) {
}
