/* Stand-in for Minecraft's RenderTypes (26.x names, plain). */
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
    private static final RenderType LINES = new RenderType(null, false);
    private static final RenderType LINES_TRANSLUCENT_NO_DEPTH_WRITE = new RenderType(null, false);

    private RenderTypes() {
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType linesTranslucentNoDepthWrite() {
        return LINES_TRANSLUCENT_NO_DEPTH_WRITE;
    }
}
