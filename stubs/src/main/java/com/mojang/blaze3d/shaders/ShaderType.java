/* Stand-in for Minecraft's ShaderType (26.x names, plain). */
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
