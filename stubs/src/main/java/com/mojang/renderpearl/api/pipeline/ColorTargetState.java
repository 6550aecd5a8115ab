/* Stand-in for Minecraft's renderpearl ColorTargetState (plain). */
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
