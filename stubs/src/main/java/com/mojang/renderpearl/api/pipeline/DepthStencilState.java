/* Stand-in for Minecraft's renderpearl DepthStencilState (plain). */
package com.mojang.renderpearl.api.pipeline;

public class DepthStencilState {
}
