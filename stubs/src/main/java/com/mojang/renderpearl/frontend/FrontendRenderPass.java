/* Stand-in for Minecraft's FrontendRenderPass (Mojang names; plain). */
package com.mojang.renderpearl.frontend;

public class FrontendRenderPass {
}
