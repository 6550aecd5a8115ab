/* Stand-in for Minecraft's GlStateManager of the 1.21.x line (com.mojang.blaze3d.platform, plain): no GL context here. */
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }
}
