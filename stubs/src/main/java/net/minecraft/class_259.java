/* Stand-in for Minecraft's Shapes (1.21.x intermediary names, plain). */
package net.minecraft;

public final class class_259 {
    private static final class_265 BLOCK = new class_265(new double[]{0, 0, 0}, new double[]{1, 1, 1});

    private class_259() {
    }

    public static class_265 method_1077() {
        return BLOCK;
    }
}
