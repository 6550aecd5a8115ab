/* Stand-in for Minecraft's RandomSource (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_5819 {
    public static class_5819 method_43047() {
        return new class_5819();
    }

    public void method_43052(long seed) {
    }
}
