/* Stand-in for Minecraft's GpuFormat (Mojang names; plain). */
package com.mojang.renderpearl.api;

public class GpuFormat {
}
