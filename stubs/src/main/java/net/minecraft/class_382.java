/* Stand-in for Minecraft's class_382 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_382 {
    public static class class_328 {
        public class_328(float x0, float y0, float x1, float y1, float depth, float r, float g, float b, float a) {
        }
    }
}
