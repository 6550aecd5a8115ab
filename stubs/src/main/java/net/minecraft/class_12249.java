/* Stand-in for Minecraft's class_12249 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_12249 {
    public static class_1921 method_75990(class_2960 atlas) {
        return null;
    }
}
