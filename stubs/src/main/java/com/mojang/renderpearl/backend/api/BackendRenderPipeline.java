/* Stand-in for Minecraft's BackendRenderPipeline (Mojang names; plain). */
package com.mojang.renderpearl.backend.api;

public class BackendRenderPipeline {
}
