/* Stand-in for Minecraft's class_382 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_382 {
    public static class class_328 {
    }
}
