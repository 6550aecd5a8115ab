/* Stand-in for Minecraft's GpuSurfaceBackend (Mojang names; plain). */
package com.mojang.renderpearl.backend.api;

public class GpuSurfaceBackend {
}
