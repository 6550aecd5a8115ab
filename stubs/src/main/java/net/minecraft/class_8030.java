/* Stand-in for Minecraft's ScreenRectangle (1.21.x intermediary names, plain). */
package net.minecraft;

public record class_8030(int left, int top, int width, int height) {
    public int method_49620() {
        return left;
    }

    public int method_49618() {
        return top;
    }

    public int method_49621() {
        return left + width;
    }

    public int method_49619() {
        return top + height;
    }
}
