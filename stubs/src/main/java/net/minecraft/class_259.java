/* Stand-in for Minecraft's class_259 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_259 {
    public static class_265 method_1077() {
        return new class_265();
    }
}
