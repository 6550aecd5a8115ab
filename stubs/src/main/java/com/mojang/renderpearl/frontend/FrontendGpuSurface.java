/* Stand-in for Minecraft's FrontendGpuSurface (Mojang names; plain). */
package com.mojang.renderpearl.frontend;

public class FrontendGpuSurface {
}
