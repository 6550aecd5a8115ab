/* Stand-in for Minecraft's renderpearl RenderPipeline (plain). */
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {

    public static class Snippet {
    }
}
