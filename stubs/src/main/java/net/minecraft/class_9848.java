/* Stand-in for Minecraft's class_9848 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9848 {
    public static int method_61320(int color) {
        return 0;
    }
}
