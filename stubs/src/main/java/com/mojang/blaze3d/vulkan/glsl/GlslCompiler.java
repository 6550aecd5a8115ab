/* Stand-in for Minecraft's blaze3d Vulkan backend GlslCompiler (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan.glsl;

public class GlslCompiler {
}
