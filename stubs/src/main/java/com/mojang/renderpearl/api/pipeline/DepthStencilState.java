/* Stand-in for Minecraft's renderpearl DepthStencilState (26.x names, plain); it also carries the depth bias that the earlier render API generation's pipeline reports. */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp compareOp, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
    public DepthStencilState(CompareOp compareOp, boolean writeDepth) {
        this(compareOp, writeDepth, 0.0F, 0.0F);
    }
}
