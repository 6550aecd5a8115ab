/* Stand-in for Minecraft's PipelineCache (plain). */
package com.mojang.blaze3d.pipeline;

public class PipelineCache {
}
