/* Stand-in for Minecraft's renderpearl PrimitiveTopology (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES, TRIANGLE_FAN, QUADS
}
