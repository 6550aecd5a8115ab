/* Stand-in for Minecraft's ColorTargetState (26.x names, plain). */
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
