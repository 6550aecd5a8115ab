/* Stand-in for Minecraft's renderpearl PrimitiveTopology (plain). */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    QUADS
}
