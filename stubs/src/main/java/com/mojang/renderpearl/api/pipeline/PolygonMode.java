/* Stand-in for Minecraft's renderpearl PolygonMode (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
    FILL, WIREFRAME
}
