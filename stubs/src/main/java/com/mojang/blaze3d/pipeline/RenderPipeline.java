/* Stand-in for Minecraft's RenderPipeline (plain). */
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
}
