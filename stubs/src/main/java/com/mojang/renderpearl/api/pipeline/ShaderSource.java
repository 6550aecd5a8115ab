/* Stand-in for Minecraft's ShaderSource (Mojang names; plain). */
package com.mojang.renderpearl.api.pipeline;

public class ShaderSource {
    public static class CachedIncludeSource {
    }
}
