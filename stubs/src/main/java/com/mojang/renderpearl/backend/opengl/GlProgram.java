/* Stand-in for Minecraft's renderpearl GlProgram (plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlProgram {
}
