/* Stand-in for Minecraft's class_2248 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_2248 {
    public class_2680 method_9564() {
        return null;
    }

    public static boolean method_9614(class_265 shape) {
        return false;
    }
}
