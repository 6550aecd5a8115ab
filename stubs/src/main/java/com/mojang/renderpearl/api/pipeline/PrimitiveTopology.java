/* Stand-in for Minecraft's PrimitiveTopology (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class PrimitiveTopology {
}
