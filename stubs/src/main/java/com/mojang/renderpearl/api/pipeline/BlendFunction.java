/* Stand-in for Minecraft's BlendFunction (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class BlendFunction {
}
