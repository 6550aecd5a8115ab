/* Stand-in for Minecraft's Block (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2248 {
    public static boolean method_9614(class_265 shape) {
        return !shape.method_1110();
    }
}
