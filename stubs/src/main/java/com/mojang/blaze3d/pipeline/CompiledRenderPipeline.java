/* Stand-in for Minecraft's CompiledRenderPipeline (Blaze3D, plain). */
package com.mojang.blaze3d.pipeline;

public interface CompiledRenderPipeline {
}
