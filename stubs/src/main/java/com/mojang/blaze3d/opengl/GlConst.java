/* Stand-in for Minecraft's GlConst (26.x names, plain). */
package com.mojang.blaze3d.opengl;

public class GlConst {
}
