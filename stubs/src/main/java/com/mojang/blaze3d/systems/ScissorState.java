/* Stand-in for Minecraft's ScissorState (26.x names, plain). */
package com.mojang.blaze3d.systems;

public record ScissorState(boolean enabled, int x, int y, int width, int height) {
}
