/* Stand-in for Minecraft's GpuFence (Mojang names; plain). */
package com.mojang.renderpearl.api.commands;

public interface GpuFence {
}
