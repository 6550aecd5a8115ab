/* Stand-in for Minecraft's class_5819 (1.21.x intermediary names, plain). */
package net.minecraft;

public interface class_5819 {
    static class_5819 method_43047() {
        return seed -> {
        };
    }

    void method_43052(long seed);
}
