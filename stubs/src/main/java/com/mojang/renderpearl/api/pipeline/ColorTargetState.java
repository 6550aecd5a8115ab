/* Stand-in for Minecraft's ColorTargetState (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class ColorTargetState {
}
