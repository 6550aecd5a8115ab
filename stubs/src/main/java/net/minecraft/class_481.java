/* Stand-in for Minecraft's class_481 (1.21.x intermediary names, plain). */
package net.minecraft;

public class class_481 {
    public static class class_483 {
    }
}
