/* Stand-in for Minecraft's ShaderSource (Mojang names; plain): where a compile finds its includes. */
package com.mojang.renderpearl.api.pipeline;

public interface ShaderSource {
    class CachedIncludeSource {
    }
}
