/* Stand-in for Minecraft's renderpearl ShaderType (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX, FRAGMENT
}
