/* Stand-in for Minecraft's renderpearl PolygonMode (plain). */
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
    FILL,
    WIREFRAME
}
