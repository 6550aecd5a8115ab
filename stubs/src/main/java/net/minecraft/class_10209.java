/* Stand-in for Minecraft's class_10209 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_10209 {
    public static class_3695 method_64146() {
        return null;
    }
}
