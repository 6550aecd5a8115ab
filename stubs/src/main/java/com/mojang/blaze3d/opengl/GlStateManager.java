/* Stand-in for Minecraft's GlStateManager (plain): no GL context here. */
package com.mojang.blaze3d.opengl;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static String _getString(int name) {
        return "";
    }
}
