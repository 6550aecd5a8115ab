/* Stand-in for Minecraft's GlslCompiler (Mojang names; plain). */
package com.mojang.renderpearl.frontend.shaders;

public class GlslCompiler {
}
