/* Stand-in for Minecraft's GlStateManager (plain): no GL context here. */
package com.mojang.blaze3d.opengl;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    /**
     * Returns an empty string; Minecraft's method queries the GL driver.
     */
    public static String _getString(int name) {
        return "";
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBindBuffer(int target, int buffer) {
    }

    public static void _viewport(int x, int y, int width, int height) {
    }

    public static void _bindTexture(int texture) {
    }

    public static void _deleteTexture(int texture) {
    }
}
