/* Stand-in for Minecraft's UniformType (26.x names, plain). */
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
