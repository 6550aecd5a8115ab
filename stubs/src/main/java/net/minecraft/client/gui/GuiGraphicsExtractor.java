/* Stand-in for Minecraft's GuiGraphicsExtractor (26.x names, plain). */
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {

    private final org.joml.Matrix3x2fStack pose = new org.joml.Matrix3x2fStack(16);

    public org.joml.Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Empty here, unlike Minecraft, which clips later drawing to the rectangle.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }
}
