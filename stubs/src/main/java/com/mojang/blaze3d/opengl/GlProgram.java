/* Stand-in for Minecraft's GlProgram (26.x names, plain). */
package com.mojang.blaze3d.opengl;

public class GlProgram {
}
