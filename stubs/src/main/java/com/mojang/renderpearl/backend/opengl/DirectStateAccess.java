/* Stand-in for Minecraft's renderpearl DirectStateAccess (plain). */
package com.mojang.renderpearl.backend.opengl;

public class DirectStateAccess {
}
