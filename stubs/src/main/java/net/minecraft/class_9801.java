/* Stand-in for Minecraft's class_9801 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_9801 {
    public static class class_9802 {
    }
}
