/* Stand-in for com.mojang.renderpearl.backend.opengl.GlStateManager (plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlStateManager {
}
