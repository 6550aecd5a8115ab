/* Stand-in for Minecraft's ShaderType (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class ShaderType {
}
