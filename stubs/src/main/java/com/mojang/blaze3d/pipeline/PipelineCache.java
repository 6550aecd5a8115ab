/* Stand-in for Minecraft's PipelineCache (26.x names, plain). */
package com.mojang.blaze3d.pipeline;

public class PipelineCache {
}
