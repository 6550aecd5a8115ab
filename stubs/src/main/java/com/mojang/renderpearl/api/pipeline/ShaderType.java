/* Stand-in for Minecraft's renderpearl ShaderType (plain). */
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
