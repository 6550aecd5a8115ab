/* Stand-in for com.mojang.renderpearl.backend.opengl.GlBuffer (plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlBuffer {
}
