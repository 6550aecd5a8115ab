/* Stand-in for Minecraft's DepthStencilState (26.x names, plain). */
package com.mojang.renderpearl.api.pipeline;

public class DepthStencilState {
}
