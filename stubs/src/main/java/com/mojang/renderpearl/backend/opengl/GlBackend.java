/* Stand-in for Minecraft's renderpearl GlBackend (plain). */
package com.mojang.renderpearl.backend.opengl;

public class GlBackend {
}
