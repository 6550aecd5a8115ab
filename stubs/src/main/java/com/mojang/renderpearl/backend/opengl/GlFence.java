/* Stand-in for Minecraft's GlFence (Mojang names; plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlFence {
}
