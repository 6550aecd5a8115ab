/* Stand-in for Minecraft's renderpearl BaseGpuBuffer (plain). */
package com.mojang.renderpearl.backend.common;

public class BaseGpuBuffer {
}
