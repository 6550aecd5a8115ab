/* Stand-in for Minecraft's class_8030 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_8030 {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public class_8030(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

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
