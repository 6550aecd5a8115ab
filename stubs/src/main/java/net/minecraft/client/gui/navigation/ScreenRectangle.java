/* Stand-in for Minecraft's ScreenRectangle (26.x names, plain). */
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    public boolean intersects(ScreenRectangle other) {
        return left < other.left + other.width && other.left < left + width && top < other.top + other.height && other.top < top + height;
    }

    /**
     * Both methods return this unchanged, ignoring their argument, unlike Minecraft, which
     * transforms or clips.
     */
    public ScreenRectangle transformMaxBounds(org.joml.Matrix3x2f pose) {
        return this;
    }

    public ScreenRectangle intersection(ScreenRectangle other) {
        return this;
    }
}
